/*
 * Sign-in and account state through MainActivity against the replacement server: the e-mail code
 * login (empty e-mail, wrong code, resend, change e-mail, invite code), a deleted account restored
 * or replaced at login, the deleted/banned notice on home with its action, logout from the menu,
 * and the cached logged-in state when the server can't be reached.
 */
package ru.zendevia.app.auth

import android.os.Build
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.time.Duration
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.zendevia.app.MainActivity
import ru.zendevia.app.data.TokenStore
import ru.zendevia.app.stubs.AdminHooks
import ru.zendevia.app.stubs.ReplacementServer
import ru.zendevia.app.testing.BackendRule
import ru.zendevia.app.testing.NETWORK_WAIT_MS
import ru.zendevia.app.testing.enterEmailAndCode
import ru.zendevia.app.testing.logIn
import ru.zendevia.app.testing.openMenuItem
import ru.zendevia.app.testing.waitFor
import ru.zendevia.app.testing.waitForEnabled
import ru.zendevia.app.testing.waitForNoText
import ru.zendevia.app.testing.waitForText

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val email = "login@example.org"

    private fun token(): String? = runBlocking { TokenStore(backend.context).getTokenOnce() }

    /** The menu offers «Выйти» only to a logged-in user; it logs out to a menu with «Войти». */
    private fun assertLoggedIn() {
        compose.openMenuItem("Выйти")
        compose.waitFor("token dropped") { token() == null }
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.waitForText("Войти", exact = true)
    }

    /** A user of [email] that the server marks deleted; returns its id. */
    private fun deletedUser(): String = synchronized(ReplacementServer) {
        ReplacementServer.state.newUser(email, null).id.also { AdminHooks.delete(email) }
    }

    /**
     * Logs in and waits for home with the loaded profile (its e-mail in the title), so no answer
     * of the login itself meets the account deleted or banned: a banned profile answer drops the
     * token on its own, and then no config answer could report it.
     */
    private fun logInToHome() {
        compose.logIn(email)
        compose.waitForText(email)
    }

    /** Waits for the dialog's button [text] (the home card may say the same) and clicks it. */
    private fun clickInDialog(text: String) {
        val button = hasText(text) and hasAnyAncestor(isDialog())
        compose.waitUntil("dialog button $text", NETWORK_WAIT_MS) {
            compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNode(button).performClick()
    }

    /** Resumes the activity, which re-reads the config from the server. */
    private fun resume() {
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun logsInWithTheEmailedCode() {
        // What the app's HTTP client logs: a release build must not log the codes it sends.
        val logged = mutableListOf<String>()
        val logHandler = object : Handler() {
            override fun publish(record: LogRecord) { synchronized(logged) { logged += record.message } }
            override fun flush() = Unit
            override fun close() = Unit
        }
        Logger.getLogger("").addHandler(logHandler)
        val inviter = synchronized(ReplacementServer) { ReplacementServer.state.newUser("friend@example.org", null) }
        compose.openMenuItem("Войти")
        compose.waitForText("Получить код")
        compose.onNodeWithText("Получить код").performClick()
        compose.waitForText("Введите e-mail", exact = true)

        // A code for the wrong address, then back to the e-mail step.
        compose.onNodeWithText("E-mail").performTextInput("typo@example.org")
        compose.onNodeWithText("Получить код").performClick()
        compose.waitForText("Код отправлен на typo@example.org")
        compose.onNodeWithText("Изменить e-mail").performClick()
        compose.waitForText("Получить код")
        compose.onNodeWithText("E-mail").performTextClearance()
        compose.onNodeWithText("E-mail").performTextInput(email)
        compose.onNodeWithText("Код приглашения (необязательно)").performTextInput(inviter.referralCode)
        compose.onNodeWithText("Получить код").performClick()
        compose.waitFor("first code") { ReplacementServer.lastCode(email) != null }
        val first = ReplacementServer.lastCode(email)!!

        compose.waitForEnabled("Код из письма")
        compose.onNodeWithText("Код из письма").performTextInput(if (first == "111111") "222222" else "111111")
        compose.onNodeWithText("Код из письма").performImeAction()
        compose.waitForText("Неверный код")

        compose.onNodeWithText("Отправить код ещё раз").performClick()
        compose.waitFor("second code") { ReplacementServer.lastCode(email) != first }
        compose.waitForEnabled("Код из письма")
        compose.onNodeWithText("Код из письма").performTextClearance()
        compose.onNodeWithText("Код из письма").performTextInput(ReplacementServer.lastCode(email)!!)
        compose.onNodeWithText("Код из письма").performImeAction()
        compose.waitForNoText("Код из письма")

        assertEquals(inviter.id, ReplacementServer.user(email)!!.referredBy)
        assertEquals(Build.MODEL, ReplacementServer.user(email)!!.devices.single().label)
        Logger.getLogger("").removeHandler(logHandler)
        assertFalse(synchronized(logged) { logged.any { email in it || "\"code\":\"$first\"" in it } })
        assertLoggedIn()
    }

    @Test
    fun logoutWhileTheServerIsDownGetsTheFreeServerOnceItAnswers() {
        logInToHome()
        backend.server.serverDown = true
        compose.openMenuItem("Выйти")
        compose.waitForText("Загрузка сервера...")
        backend.server.serverDown = false
        // The free config is asked again after a pause (the main looper's clock, stepped here).
        compose.waitUntil("free server ready", NETWORK_WAIT_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            compose.onAllNodes(hasText("Нажмите, чтобы подключиться")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun deletedAccountIsRestoredAtLogin() {
        val id = deletedUser()
        compose.openMenuItem("Войти")
        compose.enterEmailAndCode(email)
        compose.waitForText("Аккаунт удалён")
        compose.waitForText("Восстановить можно до")
        compose.onNodeWithText("Восстановить аккаунт").performClick()
        compose.waitForNoText("Аккаунт удалён")

        val user = ReplacementServer.user(email)!!
        assertEquals(id, user.id)
        assertNull(user.deletedAt)
        assertLoggedIn()
    }

    @Test
    fun deletedAccountIsReplacedByANewOneAfterConfirmation() {
        val id = deletedUser()
        compose.openMenuItem("Войти")
        compose.enterEmailAndCode(email)
        compose.waitForText("Аккаунт удалён")
        compose.onNodeWithText("Создать новый аккаунт").performScrollTo().performClick()
        clickInDialog("Назад")
        compose.waitForNoText("Создать новый аккаунт?")
        assertEquals(id, ReplacementServer.user(email)!!.id)

        compose.onNodeWithText("Создать новый аккаунт").performScrollTo().performClick()
        clickInDialog("Создать новый")
        compose.waitForNoText("Аккаунт удалён")

        assertNotEquals(id, ReplacementServer.user(email)!!.id)
        assertNull(ReplacementServer.user(email)!!.deletedAt)
        assertLoggedIn()
    }

    @Test
    fun bannedAccountShowsTheDialogThatLeadsToSupport() {
        logInToHome()
        AdminHooks.ban(email)
        resume()
        clickInDialog("Написать в поддержку")
        compose.waitForNoText("Аккаунт заблокирован")
        compose.waitForText("E-mail для ответа")
        assertNull(token())
    }

    @Test
    fun deletedAccountDialogLeadsToLogin() {
        logInToHome()
        AdminHooks.delete(email)
        resume()
        compose.waitForText("Восстановить можно до")
        clickInDialog("Войти")
        compose.waitForText("Получить код")
        assertNull(token())
    }

    @Test
    fun logoutFromTheMenuReturnsToALoggedOutApp() {
        compose.logIn(email)
        assertLoggedIn()
        // Logged out for good: a resume neither restores the session nor shows an error.
        resume()
        compose.openMenuItem("Войти")
        compose.waitForText("Получить код")
        compose.onNodeWithText("Не удалось", substring = true).assertDoesNotExist()
    }

    @Test
    fun lastLoggedInStateIsKeptWhenTheServerCantBeReached() {
        compose.logIn(email)
        val auth = ViewModelProvider(compose.activity)[AuthViewModel::class.java]
        // The login form closes before the config arrives; the cached state is written with it.
        compose.waitFor("logged in") { auth.authState.value is AuthUiState.LoggedIn }
        val seen = mutableListOf<AuthUiState>()
        auth.viewModelScope.launch { auth.authState.collect { seen += it } }
        ReplacementServer.serverDown = true
        resume()
        // The config reload fails (Loading, then not LoggedOut): the cached state comes back.
        compose.waitUntil("config reload", NETWORK_WAIT_MS) {
            shadowOf(Looper.getMainLooper()).idle()
            seen.any { it is AuthUiState.Loading } && seen.last() !is AuthUiState.Loading
        }
        assertEquals(AuthUiState.LoggedIn::class, seen.last()::class)
        assertLoggedIn()
    }
}
