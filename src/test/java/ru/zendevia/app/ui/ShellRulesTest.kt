/*
 * The rules under the shell's jobs: which message home shows when several apply, which links get
 * the site's login code, and how the announcement survives a token the server no longer knows.
 */
package ru.zendevia.app.ui

import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zendevia.app.data.AnnouncementDto
import ru.zendevia.app.data.AnnouncementStore
import ru.zendevia.app.data.TokenStore
import ru.zendevia.app.network.SiteLinks
import ru.zendevia.app.stubs.DAY_MS
import ru.zendevia.app.stubs.ReplacementServer
import ru.zendevia.app.testing.BackendRule
import ru.zendevia.app.ui.screens.HomeMessage
import ru.zendevia.app.ui.screens.pickHomeMessage

@RunWith(RobolectricTestRunner::class)
class ShellRulesTest {
    @get:Rule val backend = BackendRule()

    private val now = 1_800_000_000_000L
    private val st get() = ReplacementServer.state

    /** Logged in, launch 1, installed long ago; [premium] with its end, or the given expiries. */
    private fun pick(
        premium: Boolean = false, ends: Long? = null, expired: Long? = null, trial: Boolean = false,
        trialEnded: Long? = null, update: String? = null, announcement: AnnouncementDto? = null,
        gone: HomeMessage.AccountGone? = null,
    ) = pickHomeMessage(
        true, premium, ends, expired, 1, now - 100 * DAY_MS, update, now,
        announcement = announcement, isTrial = trial, trialEndedAtMillis = trialEnded, accountGone = gone,
    )

    @Test
    fun homeMessageOrder() {
        val news = AnnouncementDto("n1", "Работы ночью", "info", null, null, null)
        val gone = HomeMessage.AccountGone(banned = true, restoreUntilMillis = null)
        assertEquals(gone, pick(announcement = news, update = "u", gone = gone))
        assertEquals(HomeMessage.Announcement(news), pick(announcement = news, update = "u"))
        assertEquals(HomeMessage.Update("u"), pick(premium = true, ends = now + 2 * DAY_MS, update = "u"))
        // Two days before the end: a paid subscription is renewed, a trial is bought.
        assertEquals(HomeMessage.RenewSoon(now + 2 * DAY_MS), pick(premium = true, ends = now + 2 * DAY_MS))
        assertEquals(HomeMessage.Upsell, pick(premium = true, ends = now + 2 * DAY_MS, trial = true))
        // A trial that ended lately, unless a paid subscription ended after it, or long ago.
        assertEquals(HomeMessage.TrialEnded(now - 2 * DAY_MS), pick(trialEnded = now - 2 * DAY_MS))
        assertEquals(HomeMessage.Expired(now - DAY_MS), pick(trialEnded = now - 20 * DAY_MS, expired = now - DAY_MS))
        assertNull(pick(trialEnded = now - 40 * DAY_MS))
    }

    @Test
    fun siteLinksCarryALoginCodeOnlyForSitePagesOfASignedInUser() = runBlocking {
        val ctx = backend.context
        val page = "https://app-site.example/terms/"
        assertEquals(page, SiteLinks.withAppLogin(ctx, page))
        val user = synchronized(ReplacementServer) { st.newUser("site@example.org", null) }
        TokenStore(ctx).saveToken(synchronized(ReplacementServer) { st.issueToken(user) })
        val code = Uri.parse(SiteLinks.withAppLogin(ctx, page)).getQueryParameter("lc")
        assertEquals(user.id, synchronized(ReplacementServer) { st.webCodes[code] })
        // Other hosts, the API and downloads open as they are, and no code is issued for them.
        listOf("https://news.example/terms/", "https://app-site.example/api/x", "https://app-site.example/downloads/app.apk")
            .forEach { assertEquals(it, SiteLinks.withAppLogin(ctx, it)) }
        assertEquals(1, synchronized(ReplacementServer) { st.webCodes.size })
        // A token the server refuses: the page still opens, without a code.
        TokenStore(ctx).saveToken("stale")
        assertEquals(page, SiteLinks.withAppLogin(ctx, page))
    }

    @Test
    fun announcementArrivesDespiteAStaleTokenAndLeavesWhenWithdrawn() = runBlocking {
        val ctx = backend.context
        TokenStore(ctx).saveToken("stale")
        ReplacementServer.admin.announce("Всем привет", level = "warning")
        AnnouncementStore.refresh(ctx)
        assertEquals("Всем привет", AnnouncementStore.current.value?.text)
        ReplacementServer.admin.announce(null)
        AnnouncementStore.refresh(ctx)
        assertNull(AnnouncementStore.current.value)
    }
}
