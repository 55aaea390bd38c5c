/*
 * The VPN from home through MainActivity against the replacement server: connect and disconnect
 * with the service reaching CONNECTED and back (heartbeat, stats ping, disconnect report), the
 * connection settings in the config and the Builder, the lost network and the recheck from home,
 * and the Premium expiry falling back to the free server with the notice.
 */
package ru.zendevia.app.vpn

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import ru.zendevia.app.MainActivity
import ru.zendevia.app.data.VpnConnectionState
import ru.zendevia.app.stubs.Network
import ru.zendevia.app.stubs.ShadowVpnServiceBuilder
import ru.zendevia.app.stubs.now
import ru.zendevia.app.testing.BackendRule
import ru.zendevia.app.testing.NETWORK_WAIT_MS
import ru.zendevia.app.testing.TEST_ANDROID_ID
import ru.zendevia.app.testing.logIn
import ru.zendevia.app.testing.waitForText

@RunWith(org.robolectric.RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class VpnCoreTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val app: Application get() = RuntimeEnvironment.getApplication()

    /** Runs ZendeViaVpnService as Android would for each intent the app starts. */
    private var service: ServiceController<ZendeViaVpnService>? = null
    private val intents = mutableListOf<Intent>()

    private fun pumpService() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            intents += intent
            val c = service ?: Robolectric.buildService(ZendeViaVpnService::class.java, intent).create().also { service = it }
            c.withIntent(intent).startCommand(0, intents.size)
            if (shadowOf(c.get()).isStoppedBySelf) { c.destroy(); service = null }
        }
    }

    /**
     * Waits for [condition], handing the service its intents. The connected screen animates without
     * end, so tests that connect turn the Compose clock's autoAdvance off and it steps here, a
     * frame at a time, with the main looper run for coroutines that resume on it.
     */
    private fun waitFor(what: String, timeoutMs: Long = NETWORK_WAIT_MS, condition: () -> Boolean) =
        compose.waitUntil(what, timeoutMs) {
            compose.mainClock.advanceTimeByFrame()
            shadowOf(Looper.getMainLooper()).idle()
            pumpService()
            condition()
        }

    private fun waitForState(state: VpnConnectionState, timeoutMs: Long = NETWORK_WAIT_MS) =
        waitFor("VPN $state", timeoutMs) { VpnStatusBus.state.value == state }

    private fun waitForShown(text: String) =
        waitFor(text) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** The round power button: the one clickable node with neither text nor a description. */
    private fun tapPower() = compose.onNode(
        hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription),
    ).performClick()

    private fun lastConfig(action: String) = intents.last { it.action == action }.getStringExtra(ZendeViaVpnService.EXTRA_XRAY_CONFIG)!!

    /** The VPN permission was given earlier, except in the test that answers the prompt. */
    private fun permissionGiven() = ShadowVpnService.setPrepareResult(null)

    /** Signs [email] (a paid user) in and connects on the premium server, the Compose clock stepped by hand. */
    private fun connectOnPremium(email: String) {
        compose.logIn(email)
        permissionGiven()
        compose.waitForText("PREMIUM сервер")
        compose.mainClock.autoAdvance = false
        tapPower()
        waitForState(VpnConnectionState.CONNECTED)
    }

    /** A tunnel left up would keep pinging the next test's server. */
    @After fun stopService() {
        service?.destroy()
    }

    @Before fun deviceId() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, TEST_ANDROID_ID)
    }

    @Test fun connectAndDisconnectFromHome() {
        val email = "vpn@example.org"
        compose.logIn(email)
        compose.waitForText("Нажмите, чтобы подключиться")
        compose.mainClock.autoAdvance = false
        tapPower()
        // The first connect asks Android for the VPN permission; the user allows it.
        val activity = shadowOf(compose.activity)
        waitFor("permission prompt") { activity.peekNextStartedActivityForResult() != null }
        val prompt = activity.nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null)
        activity.receiveResult(prompt.intent, Activity.RESULT_OK, null)
        waitForState(VpnConnectionState.CONNECTED)
        waitForShown("Соединение защищено")
        val builder = ShadowVpnServiceBuilder.lastEstablished!!
        assertEquals(listOf("10.10.0.2/24"), builder.addresses)
        assertEquals(listOf("0.0.0.0/0"), builder.routes)
        assertTrue(hev.htproxy.TProxyService.TProxyIsRunning())
        assertTrue("/zendevia-free" in lastConfig(ZendeViaVpnService.ACTION_CONNECT))
        // While connected: the heartbeat marks the device, the stats ping names the free tier.
        val device = { backend.server.user(email)!!.devices.single { it.androidId == TEST_ANDROID_ID } }
        waitFor("heartbeat") { synchronized(backend.server) { device().connected } }
        waitFor("stats ping") {
            synchronized(backend.server) { backend.server.state.statsPings[TEST_ANDROID_ID]?.get("serverTier") == "FREE" }
        }

        tapPower()
        waitForState(VpnConnectionState.DISCONNECTED)
        waitForShown("Нажмите, чтобы подключиться")
        assertFalse(hev.htproxy.TProxyService.TProxyIsRunning())
        assertFalse(VpnStatusBus.autoReconnect.value)
        waitFor("disconnect report") { synchronized(backend.server) { device().disconnectedAt != null } }
    }

    @Test fun lostNetworkThenRecheckFromHome() {
        permissionGiven()
        compose.waitForText("Нажмите, чтобы подключиться")
        compose.mainClock.autoAdvance = false
        tapPower()
        waitForState(VpnConnectionState.CONNECTED)

        // The network goes away for longer than the service's 10-second grace period.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork!!
        val info = cm.activeNetworkInfo
        fun loseNetwork() {
            backend.server.network = Network.NONE
            shadowOf(cm).setActiveNetworkInfo(null)
            shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
            waitForState(VpnConnectionState.NO_INTERNET, timeoutMs = 20_000)
            waitForShown("Нет подключения к интернету")
        }
        loseNetwork()

        // It comes back while the user still wants the tunnel: the service brings it up again.
        backend.server.network = Network.OPEN
        shadowOf(cm).setActiveNetworkInfo(info)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        waitForState(VpnConnectionState.CONNECTED)
        assertEquals(ZendeViaVpnService.ACTION_CONNECT, intents.single().action)
        loseNetwork()

        // The user still wanted the tunnel: the first tap turns that off and stops the service.
        tapPower()
        waitFor("service stopped") { service == null }
        assertFalse(VpnStatusBus.autoReconnect.value)

        // Only Russian sites answer: the recheck tells so instead of connecting.
        backend.server.network = Network.RUSSIAN_ONLY
        tapPower()
        waitForShown("Интернет ограничен оператором")
        assertEquals(VpnConnectionState.LIMITED_INTERNET, VpnStatusBus.state.value)

        // The internet works but the API server does not answer.
        backend.server.network = Network.OPEN
        backend.server.serverDown = true
        tapPower()
        waitForShown("Сервер недоступен, попробуйте позже")

        // Everything answers again: the next recheck clears the problem, and nothing connected.
        backend.server.serverDown = false
        tapPower()
        waitForShown("Нажмите, чтобы подключиться")
        assertEquals(1, intents.count { it.action == ZendeViaVpnService.ACTION_CONNECT })
    }

    @Test fun premiumExpiryFallsBackToFreeWithTheNotice() {
        val email = "premium@example.org"
        // Paid for half a minute: long enough to log in and connect on the premium server.
        synchronized(backend.server) { backend.server.state.newUser(email, null).paidUntil = now() + 30_000 }
        connectOnPremium(email)
        assertTrue("\"/zendevia\"" in lastConfig(ZendeViaVpnService.ACTION_CONNECT))

        // The paid period ends; the app refetches its config 70 s after the end it knew.
        synchronized(backend.server) { backend.server.user(email)!!.paidUntil = now() - 1_000 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(105))
        waitFor("reconnect") { intents.any { it.action == ZendeViaVpnService.ACTION_RECONNECT } }
        val reconnect = intents.last { it.action == ZendeViaVpnService.ACTION_RECONNECT }
        assertTrue(reconnect.getBooleanExtra(ZendeViaVpnService.EXTRA_SHOW_EXPIRED_NOTICE, false))
        assertTrue("/zendevia-free" in lastConfig(ZendeViaVpnService.ACTION_RECONNECT))
        waitForState(VpnConnectionState.CONNECTED)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(posted.any { it.extras.getString("android.title") == "Подписка Premium закончилась" })
        waitForShown("Бесплатный сервер")
        waitForShown("Подписка Premium закончилась")
    }

    @Test fun connectionSettingsReachTheConfigAndTheTunnel() {
        // An installed app with a launcher icon, to leave outside the tunnel.
        val notes = ComponentName("org.example.notes", "org.example.notes.Main")
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = notes.packageName
            applicationInfo = ApplicationInfo().apply { packageName = notes.packageName; nonLocalizedLabel = "Заметки" }
        })
        pm.addActivityIfNotPresent(notes)
        pm.addIntentFilterForActivity(notes, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val email = "settings@example.org"
        synchronized(backend.server) { backend.server.state.newUser(email, null) }
        backend.setPaid(email, days = 30)
        connectOnPremium(email)
        assertFalse("geosite:category-ru" in lastConfig(ZendeViaVpnService.ACTION_CONNECT))

        // Settings while connected: Russian sites direct, and the notes app outside the tunnel.
        compose.onNodeWithContentDescription("Меню").performClick()
        waitForShown("Настройки подключения")
        compose.onNodeWithText("Настройки подключения").performClick()
        waitForShown("Российские сайты напрямую")
        compose.mainClock.autoAdvance = true
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Приложения-исключения").performClick()
        compose.waitForText("Заметки")
        compose.onNodeWithText("Заметки").performClick()
        compose.onNodeWithText("Готово").performClick()
        compose.waitForText("Выбрано: 1")
        compose.onNodeWithText("Применить").performClick()

        // The active tunnel comes back with the new config and without the app.
        waitFor("reconnect") { intents.any { it.action == ZendeViaVpnService.ACTION_RECONNECT } }
        waitForState(VpnConnectionState.CONNECTED)
        val config = lastConfig(ZendeViaVpnService.ACTION_RECONNECT)
        assertTrue(Regex("""\{[^{}]*"outboundTag": "direct", "domain": \["geosite:category-ru"][^{}]*}""").containsMatchIn(config))
        assertTrue("\"/zendevia\"" in config)
        val disallowed = ShadowVpnServiceBuilder.lastEstablished!!.disallowedApplications
        assertTrue(notes.packageName in disallowed)
        assertTrue(app.packageName in disallowed)
    }
}
