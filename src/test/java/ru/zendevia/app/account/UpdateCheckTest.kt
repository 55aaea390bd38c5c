/*
 * The update check: the app asks for the latest version when it starts, so the server's
 * version is published before MainActivity starts.
 */
package ru.zendevia.app.account

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.zendevia.app.MainActivity
import ru.zendevia.app.stubs.AdminHooks
import ru.zendevia.app.stubs.ReplacementServer
import ru.zendevia.app.testing.BackendRule
import ru.zendevia.app.testing.waitForText

/**
 * Needs BackendRule, the AdminHooks version rule and the Compose rule in that order, with no step
 * of its own before the app starts. JUnit wraps the rules by their order values, so the
 * replacement server is up before AdminHooks writes to it.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val newerVersion = object : ExternalResource() {
        override fun before() = AdminHooks.setAppVersion(3, "3.0.0")
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun newerServerVersionOffersItsDownloadUrl() {
        compose.waitForText("Доступна новая версия приложения")
        // The match is by substring, so the button is found even if its label holds more than this
        // word.
        compose.onNodeWithText("Обновить", substring = true).performClick()
        compose.waitForIdle()
        // Robolectric's shadow records the activity the click started. Its data must be the
        // replacement server's base URL followed by the download path.
        assertEquals(ReplacementServer.baseUrl + "downloads/app.apk", shadowOf(compose.activity).nextStartedActivity.dataString)
    }
}
