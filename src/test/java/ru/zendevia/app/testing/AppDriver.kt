/*
 * Helpers that drive MainActivity through its real UI against the replacement server: waiting for
 * text that arrives after a network call, and signing in with the code the server e-mailed.
 */
package ru.zendevia.app.testing

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import ru.zendevia.app.stubs.ReplacementServer

/** How long the helpers wait for the app to show what a network answer brings. */
const val NETWORK_WAIT_MS = 15_000L

/** Waits until a node with [text] (a substring unless [exact]) exists, e.g. after a network call. */
fun ComposeTestRule.waitForText(text: String, exact: Boolean = false, timeoutMs: Long = NETWORK_WAIT_MS) {
    waitUntil("text \"$text\"", timeoutMs) {
        onAllNodesWithText(text, substring = !exact).fetchSemanticsNodes().isNotEmpty()
    }
}

/**
 * Waits until the input labelled [label] is shown and enabled, e.g. once the app has the answer
 * it was loading (the server's state may change before the app shows it).
 */
fun ComposeTestRule.waitForEnabled(label: String, timeoutMs: Long = NETWORK_WAIT_MS) {
    waitUntil("enabled \"$label\"", timeoutMs) {
        onAllNodes(hasText(label) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    }
}

/** Waits until no node with [text] (a substring) is left. */
fun ComposeTestRule.waitForNoText(text: String, timeoutMs: Long = NETWORK_WAIT_MS) {
    waitUntil("no text \"$text\"", timeoutMs) {
        onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }
}

/**
 * Waits until [condition] (e.g. on the server's state, read under the server's lock) holds. Each
 * round first lets the app run its main looper (waitForIdle), which waitUntil alone does not do
 * when the condition touches no node.
 */
fun ComposeTestRule.waitFor(what: String, timeoutMs: Long = NETWORK_WAIT_MS, condition: () -> Boolean) {
    waitUntil(what, timeoutMs) {
        waitForIdle()
        synchronized(ReplacementServer) { condition() }
    }
}

/** Opens the side menu once the screen shows the menu button. */
fun ComposeTestRule.openMenu() {
    waitUntil("menu button", NETWORK_WAIT_MS) {
        onAllNodesWithContentDescription("Меню").fetchSemanticsNodes().isNotEmpty()
    }
    onNodeWithContentDescription("Меню").performClick()
}

/** Opens the side menu from a screen that shows the menu button and clicks the item [item]. */
fun ComposeTestRule.openMenuItem(item: String) {
    openMenu()
    waitForText(item, exact = true)
    onNodeWithText(item).performScrollTo().performClick()
    waitForIdle()
}

/**
 * Signs in from the home screen through the real login UI: menu → «Войти», the e-mail (and the
 * optional invite code), «Получить код», then the code that the server e-mailed to [email], and
 * waits until the login screen is gone. Returns the code used.
 */
fun ComposeTestRule.logIn(email: String = "user@example.org", referralCode: String? = null): String {
    openMenuItem("Войти")
    enterEmailAndCode(email, referralCode)
    waitForNoText("Код из письма")
    return ReplacementServer.lastCode(email)!!
}

/**
 * On the login screen's e-mail step: types [email] (and [referralCode]), asks for a code, waits for
 * the server's letter and types the code. The caller waits for what follows (home, or the
 * deleted-account step).
 */
fun ComposeTestRule.enterEmailAndCode(email: String, referralCode: String? = null) {
    val before = ReplacementServer.lastCode(email)
    waitForText("E-mail", exact = true)
    onNodeWithText("E-mail").performTextInput(email)
    referralCode?.let { onNodeWithText("Код приглашения (необязательно)").performTextInput(it) }
    onNodeWithText("Получить код").performClick()
    waitFor("code e-mailed to $email") { ReplacementServer.lastCode(email).let { it != null && it != before } }
    waitForEnabled("Код из письма")
    onNodeWithText("Код из письма").performTextInput(ReplacementServer.lastCode(email)!!)
    onNodeWithText("Код из письма").performImeAction()
}
