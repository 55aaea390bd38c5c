/*
 * The invite link https://links.example/r/<code> through MainActivity: a guest lands on login with
 * the code filled in and signs up as the inviter's friend; a logged-in user gets the notice.
 */
package ru.zendevia.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import ru.zendevia.app.MainActivity
import ru.zendevia.app.stubs.ReplacementServer
import ru.zendevia.app.testing.BackendRule
import ru.zendevia.app.testing.enterEmailAndCode
import ru.zendevia.app.testing.waitFor
import ru.zendevia.app.testing.waitForText

@RunWith(RobolectricTestRunner::class)
class InviteLinkTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun linkOpensLoginWithTheCodeAndALoggedInUserGetsTheNotice() {
        val inviter = synchronized(ReplacementServer) { ReplacementServer.state.newUser("inviter@example.org", null) }
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://links.example/r/${inviter.referralCode}"))
            .setClass(backend.context, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use {
            compose.waitForText("Код приглашения (необязательно)")
            compose.onNode(hasText(inviter.referralCode)).assertExists()
            compose.enterEmailAndCode("friend@example.org")
            compose.waitForText("Нажмите, чтобы подключиться")
            compose.waitFor("friend referred by inviter") { ReplacementServer.user("friend@example.org")?.referredBy == inviter.id }
        }
        // The same link for the now logged-in user: the notice, and home stays.
        ActivityScenario.launch<MainActivity>(link).use {
            // Home shows the signed-in user once the account is loaded; the notice came with it.
            compose.waitForText("friend@example.org")
            assertEquals("Код приглашения действует только для новых аккаунтов", ShadowToast.getTextOfLatestToast())
            compose.onNodeWithText("Нажмите, чтобы подключиться").assertExists()
            compose.onNodeWithText("Код из письма").assertDoesNotExist()
        }
    }
}
