/*
 * The app's shell through MainActivity against the replacement server: the side menu to every
 * section, site pages with the auto-login code and logout; the server's announcement on home and
 * its action; FAQ and About with their links.
 */
package ru.zendevia.app.ui

import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.zendevia.app.MainActivity
import ru.zendevia.app.stubs.ReplacementServer
import ru.zendevia.app.testing.BackendRule
import ru.zendevia.app.testing.NETWORK_WAIT_MS
import ru.zendevia.app.testing.logIn
import ru.zendevia.app.testing.waitForNoText
import ru.zendevia.app.testing.waitForText

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val home = "Нажмите, чтобы подключиться"

    /** From home: opens the menu and clicks [item], scrolling the menu to it. */
    private fun menu(item: String) {
        compose.waitForText(home)
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText(item).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** Scrolls the screen's list to [text] and clicks it (the closed menu holds some of the same texts). */
    private fun inList(text: String) {
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        compose.onNode(hasText(text) and hasAnyAncestor(hasScrollToIndexAction())).performClick()
    }

    private fun back() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** Waits for the app to start an activity whose address starts with [prefix]; returns it. */
    private fun openedUrl(prefix: String): Uri {
        val shadow = shadowOf(compose.activity)
        var found: Uri? = null
        compose.waitUntil("a view of $prefix", NETWORK_WAIT_MS) {
            found = generateSequence { shadow.nextStartedActivity }.mapNotNull { it.data }
                .firstOrNull { it.toString().startsWith(prefix) }
            found != null
        }
        return found!!
    }

    /** A resume of the activity, as when the user comes back to the app. */
    private fun resume() {
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun menuOpensEverySectionSitePagesCarryTheLoginCodeAndLogoutSignsOut() {
        val email = "menu@example.org"
        compose.logIn(email)
        listOf(
            "Личный кабинет" to "Моя подписка",
            "Тарифы" to "Выбор подписки",
            "Рефералы" to "Пригласить друзей",
            "Настройки подключения" to "Российские сайты напрямую",
            "Связаться с поддержкой" to "Написать в поддержку",
            "Мои обращения" to "Обращений пока нет",
            "FAQ" to "Частые вопросы",
            "О ZendeVia" to "Приватность",
        ).forEach { (item, shows) ->
            menu(item)
            compose.waitForText(shows, exact = true)
            back()
        }

        // Site pages open in the browser with a one-time code the server issued for this user.
        menu("Пользовательское соглашение")
        val terms = openedUrl("https://app-site.example/terms/")
        val code = terms.getQueryParameter("lc")!!
        synchronized(ReplacementServer) {
            assertEquals(ReplacementServer.user(email)!!.id, ReplacementServer.state.webCodes[code])
        }
        menu("Политика конфиденциальности")
        assertEquals("/privacy/", openedUrl("https://app-site.example/privacy/").path)

        menu("Выйти")
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.waitForText("Войти", exact = true)
    }

    @Test
    fun announcementFromTheServerShowsOnHomeAndItsActionRuns() {
        compose.waitForText(home)
        ReplacementServer.admin.announce("Скидка на год до пятницы", actionType = "premium", actionLabel = "Выбрать")
        resume()
        compose.waitForText("Скидка на год до пятницы")
        compose.onNodeWithText("Скидка на год до пятницы", substring = true).performClick()
        compose.waitForText("Выбор подписки")
        back()

        // A link action opens the link; a withdrawn announcement leaves home.
        ReplacementServer.admin.announce("Новости сервиса", actionLabel = "Читать", actionUrl = "https://news.example/1")
        resume()
        compose.waitForText("Новости сервиса")
        compose.onNodeWithText("Новости сервиса", substring = true).performClick()
        assertEquals("https://news.example/1", openedUrl("https://news.example/").toString())
        ReplacementServer.admin.announce(null)
        resume()
        compose.waitForNoText("Новости сервиса")
    }

    @Test
    fun faqAndAboutOpenAndTheirLinksGoOut() {
        menu("FAQ")
        compose.waitForText("Частые вопросы")
        inList("Условия программы")
        // A guest has no token, so the page opens without the login code.
        assertNull(openedUrl("https://app-site.example/terms/").getQueryParameter("lc"))
        inList("Написать в поддержку")
        compose.waitForNoText("Частые вопросы")
        compose.waitForText("Написать в поддержку", exact = true)
        back()
        compose.waitForText("Частые вопросы")
        back()

        menu("О ZendeVia")
        compose.waitForText("Приватность", exact = true)
        inList("Политика конфиденциальности")
        openedUrl("https://app-site.example/privacy/")
    }
}
