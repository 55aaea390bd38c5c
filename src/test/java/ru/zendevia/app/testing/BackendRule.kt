/*
 * The shared test base: a JUnit rule that runs the replacement server (stubs/test,
 * ru.zendevia.app.stubs.ReplacementServer) in the test JVM and gives each test a fresh server and a
 * fresh app state.
 */
package ru.zendevia.app.testing

import android.content.Context
import android.provider.Settings
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import ru.zendevia.app.data.TokenStore
import ru.zendevia.app.data.VpnConnectionState
import ru.zendevia.app.stubs.DAY_MS
import ru.zendevia.app.stubs.ReplacementServer
import ru.zendevia.app.stubs.UserRecord
import ru.zendevia.app.stubs.now
import ru.zendevia.app.support.OpenTicket
import ru.zendevia.app.vpn.NetCheck
import ru.zendevia.app.vpn.VpnStatusBus

/**
 * Starts the replacement server once per JVM (Robolectric sandbox), resets it before each test and
 * sets the system property `zendevia.api.base` to it, so every request of the app goes to
 * 127.0.0.1. It also clears what the app keeps in memory between Robolectric tests: the stored
 * token (the DataStore instance outlives a test), the VPN status bus, the open ticket, NetCheck's
 * context. It gives the device the ANDROID_ID [TEST_ANDROID_ID] (Robolectric has none), which
 * the app sends to bind the device. It must run before MainActivity starts, so make it the outer rule:
 *
 * ```
 * @get:Rule(order = 0) val backend = BackendRule()
 * @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
 * ```
 * Then `backend.server` is the server: `server.lastCode(email)`, `server.admin.reply(...)`,
 * `server.network = Network.NONE`, `server.serverDown = true`, `server.user(email)`.
 */
class BackendRule : ExternalResource() {
    val server = ReplacementServer

    val context: Context get() = RuntimeEnvironment.getApplication()

    override fun before() {
        server.start()
        server.reset()
        resetAppState(context)
    }

    /**
     * Test-only billing: makes [email]'s user paid for [days] from now ([days] < 0: expired that
     * many days ago), on [period] ("MONTHLY" / "YEARLY"). The server itself never does this.
     */
    fun setPaid(email: String, days: Int, period: String = "MONTHLY"): UserRecord = synchronized(server) {
        val user = server.user(email) ?: error("no user $email")
        user.paidUntil = now() + days * DAY_MS
        user.paidSince = user.paidSince ?: now()
        user.period = period
        user
    }

    /** Test-only: gives [email]'s user a Premium trial for [days] from now (< 0: ended). */
    fun setTrial(email: String, days: Int): UserRecord = synchronized(server) {
        val user = server.user(email) ?: error("no user $email")
        user.trialUntil = now() + days * DAY_MS
        user
    }
}

/** The device's ANDROID_ID in tests: the id the server binds the device by. */
const val TEST_ANDROID_ID = "a1b2c3d4e5f60718"

/** Clears the app state that survives from one Robolectric test to the next in the same JVM. */
fun resetAppState(context: Context) {
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, TEST_ANDROID_ID)
    runBlocking { TokenStore(context).clearToken() }
    // The VPN settings (Russian-direct, excluded apps, expiry acknowledgement) outlive a test too.
    context.getSharedPreferences("zendevia_prefs", Context.MODE_PRIVATE).edit().clear().commit()
    VpnStatusBus.update(VpnConnectionState.DISCONNECTED)
    VpnStatusBus.setAutoReconnect(false)
    OpenTicket.id = null
    // NetCheck keeps the first application context it is given; each test has a new one.
    NetCheck::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(NetCheck, null)
    // So does the default AndroidViewModelFactory (a static): without this, every AndroidViewModel
    // of a later test gets the first test's Application (its preferences, its content resolver).
    androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}
