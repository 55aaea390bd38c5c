/*
 * Runs the device VPN: it builds a TUN interface, starts the proxy core through XrayCoreManager,
 * and then hands the TUN descriptor to tun2socks, which forwards packets to the local SOCKS5 port.
 * Intents with the CONNECT, RECONNECT and DISCONNECT actions drive startVpn, reconnectVpn and
 * stopVpn. Every state change is published through VpnStatusBus. The core callback starts and
 * stops the 60-second heartbeat and stats ping loops, DISCONNECT reports the disconnect to the
 * server, and a default-network callback turns a lasting network loss into NO_INTERNET. While
 * VpnStatusBus.autoReconnect is on, a failed start is retried and a returning network brings the
 * tunnel back. Coroutines run in one scope, which onDestroy cancels.
 */
package ru.zendevia.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.provider.Settings
import androidx.core.app.NotificationCompat
import hev.htproxy.TProxyService
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import libv2ray.CoreCallbackHandler
import okhttp3.OkHttpClient
import ru.zendevia.app.data.HeartbeatBody
import ru.zendevia.app.data.InstalledApps
import ru.zendevia.app.data.TokenStore
import ru.zendevia.app.data.VpnConnectionState
import ru.zendevia.app.network.NetworkModule

/**
 * VPN Service.
 *
 * Путь трафика: TUN → tun2socks → Xray SOCKS5 inbound (127.0.0.1:10808).
 */
class ZendeViaVpnService : VpnService() {

    /**
     * Owns the TUN descriptor; stopTunnel closes it and sets it to null.
     */
    private var tunInterface: ParcelFileDescriptor? = null
    /**
     * Guards against starting twice and tells stopTunnel whether tun2socks and the core need
     * stopping.
     */
    private var isRunning = false
    /**
     * Stays true across reconnects, so startForeground is called only once per foreground session.
     */
    private var isForeground = false
    /**
     * The SupervisorJob keeps a failed heartbeat or network-timer coroutine from cancelling its
     * siblings.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var heartbeatJob: Job? = null
    private var statsPingJob: Job? = null
    /**
     * The last config and excluded apps started, so attemptReconnect can restart the same tunnel.
     */
    private var lastConfig: String? = null
    private var excludedApps: Set<String> = emptySet()
    /**
     * The tier of the server the tunnel runs to (ServerTier name), sent with each stats ping.
     */
    var currentServerTier: String = ServerTier.FREE.name
        private set
    /**
     * Calls that go straight out, past the tunnel (the disconnect report).
     */
    val directClient: OkHttpClient by lazy { DirectClientProvider.create() }
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Pending 10-second loss timer from onLost; onAvailable and unregisterNetworkCallback cancel
     * it.
     */
    private var noInternetJob: Job? = null
    /**
     * Set when the loss timer fires; it stops shutdown from overwriting the NO_INTERNET status
     * with DISCONNECTED.
     */
    private var noInternetFlag = false

    /**
     * Handlers passed to XrayCoreManager.start; each returns 0, and onEmitStatus ignores its
     * arguments.
     */
    private val coreCallback = object : CoreCallbackHandler {
        override fun startup(): Long {
            VpnStatusBus.update(VpnConnectionState.CONNECTED)
            startHeartbeatLoop()
            return 0
        }
        override fun shutdown(): Long {
            // onLost sets noInternetFlag before it stops the tunnel, so if shutdown runs during
            // that stop, NO_INTERNET stays shown.
            if (!noInternetFlag) VpnStatusBus.update(VpnConnectionState.DISCONNECTED)
            stopHeartbeatLoop()
            return 0
        }
        override fun onEmitStatus(status: Long, message: String?): Long = 0
    }

    override fun onCreate() {
        super.onCreate()
        // The network callback is registered for the whole life of the service, not only while the
        // tunnel is up.
        registerNetworkCallback()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_CONNECT -> {
                // A CONNECT without a config does nothing; a sticky restart delivers a null
                // intent, which matches no branch.
                val xrayConfig = intent.getStringExtra(EXTRA_XRAY_CONFIG) ?: return START_STICKY
                readTunnelExtras(intent)
                startVpn(xrayConfig)
            }
            ACTION_RECONNECT -> {
                readTunnelExtras(intent)
                // A missing config skips the reconnect, but the expired notice can still be shown.
                intent.getStringExtra(EXTRA_XRAY_CONFIG)?.let { reconnectVpn(it) }
                // Если переключились на freemium из-за expired — показываем уведомление.
                if (intent.getBooleanExtra(EXTRA_SHOW_EXPIRED_NOTICE, false)) {
                    showExpiredNotification()
                }
            }
            ACTION_DISCONNECT -> {
                // The report runs in its own scope, since stopSelf leads to onDestroy cancelling
                // serviceScope.
                val tokenStore = TokenStore(applicationContext)
                CoroutineScope(Dispatchers.IO).launch { tokenStore.sendDisconnect(this@ZendeViaVpnService, androidId()) }
                stopVpn()
            }
        }
        return START_STICKY
    }

    /** Excluded apps and server tier that come with CONNECT and RECONNECT; absent ones stay. */
    private fun readTunnelExtras(intent: Intent) {
        intent.getStringArrayExtra(EXTRA_EXCLUDED_APPS)?.let { excludedApps = it.toSet() }
        intent.getStringExtra(EXTRA_SERVER_TIER)?.let { currentServerTier = it }
    }

    private fun androidId(): String = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * Hardware id for the stats ping: SHA-256 of the device's build identity in hex, or null when it
     * cannot be read.
     */
    fun readHwId(): String? = runCatching {
        val identity = listOf(Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.BOARD, Build.HARDWARE).joinToString("|")
        MessageDigest.getInstance("SHA-256").digest(identity.toByteArray()).joinToString("", transform = HwIdByteFormatter)
    }.getOrNull()

    /**
     * Restarts the tunnel with the last config, as long as the user still wants it up.
     */
    fun attemptReconnect() {
        val config = lastConfig ?: return
        if (!VpnStatusBus.autoReconnect.value) return
        VpnStatusBus.update(VpnConnectionState.CONNECTING)
        reconnectVpn(config)
    }

    /** A failed start is tried again after [RETRY_DELAY_MS] while autoReconnect is on. */
    private fun retryIfWanted() {
        if (VpnStatusBus.autoReconnect.value) serviceScope.launch { scheduleRetry(RETRY_DELAY_MS, this@ZendeViaVpnService) }
    }

    private fun startVpn(xrayConfigJson: String) {
        // A second CONNECT while running is ignored; RECONNECT clears isRunning first through
        // stopTunnel.
        if (isRunning) return
        lastConfig = xrayConfigJson

        // TUN interface
        val builder = Builder()
            .setSession("ZendeVia")
            .addAddress("10.10.0.2", 24)
            .addDnsServer("1.1.1.1")
            .addRoute("0.0.0.0", 0)
            .setMtu(1500)
        try {
            // Leaves this app's own traffic (heartbeat, core connections) outside the TUN, so it
            // is not routed back into the tunnel. Any failure is swallowed.
            builder.addDisallowedApplication(packageName)
        } catch (_: Throwable) {
            // Не удалось исключить собственный пакет — продолжаем без исключения.
        }
        // The apps chosen in the settings and the always-direct set (banks, state services) stay
        // outside the tunnel; a package that is not installed is skipped.
        (excludedApps + InstalledApps.alwaysDirect(this)).forEach { pkg ->
            runCatching { builder.addDisallowedApplication(pkg) }
        }

        // establish returns null if the VPN cannot be set up, for example without user consent;
        // that case reports ERROR and starts nothing (a retry follows while autoReconnect is on).
        val tunFd = builder.establish()
        if (tunFd == null) {
            VpnStatusBus.update(VpnConnectionState.ERROR)
            retryIfWanted()
            return
        }
        tunInterface = tunFd

        // Запускаем Xray libv2ray через XrayCoreManager
        // The core throws on a config it cannot run; the interface is then closed and the start
        // counts as failed.
        if (runCatching { XrayCoreManager.start(applicationContext, xrayConfigJson, coreCallback) }.isFailure) {
            stopTunnel()
            VpnStatusBus.update(VpnConnectionState.ERROR)
            retryIfWanted()
            return
        }

        // tun2socks: пишем YAML-конфиг в файл
        val configFile = File(filesDir, "tun2socks.yaml")
        configFile.writeText(
            """
            tunnel:
              mtu: 1500
            socks5:
              port: 10808
              address: 127.0.0.1
            """.trimIndent()
        )

        // Запускаем tun2socks на дескрипторе TUN
        TProxyService.TProxyStartService(configFile.absolutePath, tunFd.fd)

        // Сбрасываем флаг «нет сети»
        noInternetFlag = false
        // Set only after every start step, so stopTunnel stops tun2socks and the core only once
        // they were launched.
        isRunning = true
        if (!isForeground) {
            startForeground(NOTIFICATION_ID, buildNotification())
            isForeground = true
        }
    }

    /** Останавливает только туннель (Xray + интерфейс). Service и foreground остаются. */
    private fun stopTunnel() {
        // When not running, only the interface is closed; the TUN stop call is wrapped so a
        // failure there still reaches XrayCoreManager.stop.
        if (isRunning) {
            runCatching { TProxyService.TProxyStopService() }
            XrayCoreManager.stop()
        }
        tunInterface?.close()
        tunInterface = null
        isRunning = false
    }

    /** Останавливает туннель и убирает foreground. Вызов stopSelf — отдельно. */
    private fun stopVpnInternal() {
        stopTunnel()
        // STOP_FOREGROUND_REMOVE also removes the ongoing notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        isForeground = false
    }

    /** Переподключение с новым конфигом: тихо перезапускает туннель, не сбрасывая UI. */
    private fun reconnectVpn(xrayConfigJson: String) {
        // Clears isRunning so the startVpn guard passes. Foreground stays up, so no second
        // startForeground happens.
        stopTunnel()
        startVpn(xrayConfigJson)
    }

    private fun stopVpn() {
        stopVpnInternal()
        // Used for DISCONNECT and onRevoke; the no-internet path calls only stopVpnInternal, so
        // the service and its network callback stay alive.
        stopSelf()
    }

    private fun buildNotification(): Notification {
        val channelId = "zendevia_vpn_channel"
        // Notification channels exist only from API 26; older versions use the builder's channel
        // id without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId, "ZendeVia VPN", NotificationManager.IMPORTANCE_LOW
            )
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(channel)
        }
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle("ZendeVia")
            .setContentText("Соединение защищено")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .build()
    }

    /**
     * Уведомление об истечении подписки. Канал с IMPORTANCE_HIGH, чтобы оно было заметно.
     */
    private fun showExpiredNotification() {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                ACCOUNT_CHANNEL_ID,
                "Подписка",
                NotificationManager.IMPORTANCE_HIGH
            )
            nm.createNotificationChannel(channel)
        }

        // If the package has no launcher activity, pending is null and the notification has no tap
        // action.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val pending = launchIntent?.let {
            PendingIntent.getActivity(
                this, 0, it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        val notification = NotificationCompat.Builder(this, ACCOUNT_CHANNEL_ID)
            .setContentTitle("Подписка Premium закончилась")
            .setContentText("VPN переключён на бесплатный сервер")
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(
                        "VPN переключён на бесплатный сервер. " +
                            "Продлить Premium можно в разделе «Тарифы»."
                    )
            )
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // A failure to post is swallowed so the reconnect path that called this is not
        // interrupted.
        runCatching { nm.notify(EXPIRED_NOTIFICATION_ID, notification) }
    }

    override fun onRevoke() {
        // Called when the user or another VPN app takes over; it tears down fully and stops the
        // service. The user no longer has the tunnel, so nothing brings it back.
        VpnStatusBus.setAutoReconnect(false)
        stopVpn()
        super.onRevoke()
    }

    private fun startHeartbeatLoop() {
        // A repeated startup callback does not start a second loop. The stats ping loop runs
        // beside the heartbeat for as long as the tunnel is up.
        if (heartbeatJob?.isActive == true) return
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        val tokenStore = TokenStore(applicationContext)
        statsPingJob = serviceScope.launch { startStatsPingLoop(this@ZendeViaVpnService, androidId, tokenStore) }
        heartbeatJob = serviceScope.launch {
            while (isActive) {
                // Каждая итерация штатно помещена в try/catch — heartbeat НЕ должен крашить VPN.
                runCatching {
                    // With no token, this round is skipped but the 60-second delay still applies,
                    // so the loop keeps polling for a token.
                    val token = tokenStore.getTokenOnce() ?: return@runCatching
                    NetworkModule.api.heartbeat("Bearer $token", HeartbeatBody(androidId = androidId))
                }
                // Интервал heartbeat — 60 секунд.
                delay(60_000)
            }
        }
    }

    private fun stopHeartbeatLoop() {
        // Cancellation takes effect at the delay, so a request already in flight may still finish.
        heartbeatJob?.cancel()
        heartbeatJob = null
        statsPingJob?.cancel()
        statsPingJob = null
    }

    private fun registerNetworkCallback() {
        if (connectivityManager == null) {
            connectivityManager = getSystemService(ConnectivityManager::class.java)
        }

        val callback = object : ConnectivityManager.NetworkCallback() {
            // Waits 10 seconds before acting. For example, if Wi-Fi drops and mobile data becomes
            // the default within that time, onAvailable cancels the timer and nothing changes.
            override fun onLost(network: Network) {
                noInternetJob?.cancel()
                noInternetJob = serviceScope.launch {
                    // Ждём 10 секунд, прежде чем считать сеть пропавшей.
                    delay(10_000)
                    // Network presence is judged only by whether any active network exists after
                    // the wait.
                    val hasInternet = connectivityManager?.activeNetwork != null
                    if (!hasInternet) {
                        noInternetFlag = true
                        VpnStatusBus.update(VpnConnectionState.NO_INTERNET)
                        // Stops the tunnel and foreground only if it is running, on the main
                        // thread like connect, reconnect and destroy. The status changes to
                        // NO_INTERNET either way.
                        withContext(Dispatchers.Main) {
                            if (isRunning) {
                                stopVpnInternal() // остановит туннель и foreground, сам сервис не останавливается
                            }
                        }
                    }
                }
            }

            override fun onAvailable(network: Network) {
                noInternetJob?.cancel()
                noInternetJob = null
                // Only a NO_INTERNET state set by the timer is reset; a normal reconnection of the
                // network does not change the status.
                if (noInternetFlag) {
                    noInternetFlag = false
                    // VPN поднимается снова, только пока пользователь его не выключал
                    // (autoReconnect); иначе только сбрасываем статус.
                    if (VpnStatusBus.autoReconnect.value) {
                        VpnStatusBus.update(VpnConnectionState.CONNECTING)
                        serviceScope.launch { reconnectAfterDelay(this@ZendeViaVpnService) }
                    } else {
                        VpnStatusBus.update(VpnConnectionState.DISCONNECTED)
                    }
                }
            }
        }
        networkCallback = callback

        // A registration failure is ignored, and the service then runs without loss detection.
        runCatching {
            connectivityManager?.registerDefaultNetworkCallback(callback)
        }
    }

    private fun unregisterNetworkCallback() {
        // Cancelling first keeps a pending timer from firing after teardown.
        noInternetJob?.cancel()
        noInternetJob = null

        val cb = networkCallback ?: return
        runCatching { connectivityManager?.unregisterNetworkCallback(cb) }
        networkCallback = null
    }

    override fun onDestroy() {
        // Unregistering first stops new onLost timers from starting while the tunnel is being
        // stopped.
        unregisterNetworkCallback()
        // stopVpnInternal() уже зовёт stopTunnel() и stopForeground — дополнительный stopForeground не нужен.
        stopVpnInternal()
        // Ends the heartbeat and any timer still running; the scope cannot be used after this.
        serviceScope.cancel()
        super.onDestroy()
    }

    companion object {
        const val ACTION_CONNECT = "ru.zendevia.app.CONNECT"
        const val ACTION_DISCONNECT = "ru.zendevia.app.DISCONNECT"
        const val ACTION_RECONNECT = "ru.zendevia.app.RECONNECT"
        const val EXTRA_XRAY_CONFIG = "extra_xray_config"
        /**
         * Если true в ACTION_RECONNECT — после переподключения показываем пользователю
         * уведомление что подписка закончилась и VPN переключён на freemium.
         */
        const val EXTRA_SHOW_EXPIRED_NOTICE = "extra_show_expired_notice"
        /** Packages left outside the tunnel (String array), with CONNECT and RECONNECT. */
        const val EXTRA_EXCLUDED_APPS = "extra_excluded_apps"
        /** ServerTier name of the server in the config, with CONNECT and RECONNECT. */
        const val EXTRA_SERVER_TIER = "extra_server_tier"
        /** Pause before a failed start is tried again. */
        private const val RETRY_DELAY_MS = 5_000L

        /**
         * The expired notice uses its own channel and id (2), separate from the foreground
         * notification (1), so posting it never replaces the ongoing notification.
         */
        private const val ACCOUNT_CHANNEL_ID = "zendevia_account_channel"
        private const val EXPIRED_NOTIFICATION_ID = 2
        private const val NOTIFICATION_ID = 1
    }
}
