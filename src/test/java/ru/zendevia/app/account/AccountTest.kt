/*
 * Subscription, payments, devices, gifts, referral and account deletion through MainActivity
 * against the replacement server. The billing stand-in pays nothing: payment links stay unpaid,
 * gifts and trials are refused; a paid user comes only from BackendRule.setPaid.
 */
package ru.zendevia.app.account

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.zendevia.app.MainActivity
import ru.zendevia.app.stubs.AdminHooks
import ru.zendevia.app.stubs.DAY_MS
import ru.zendevia.app.stubs.DeviceRecord
import ru.zendevia.app.stubs.PROMO_TRIES
import ru.zendevia.app.stubs.ReplacementServer
import ru.zendevia.app.stubs.now
import ru.zendevia.app.testing.BackendRule
import ru.zendevia.app.testing.NETWORK_WAIT_MS
import ru.zendevia.app.testing.enterEmailAndCode
import ru.zendevia.app.testing.logIn
import ru.zendevia.app.testing.openMenuItem
import ru.zendevia.app.testing.waitForNoText
import ru.zendevia.app.testing.waitForText

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * Rule order 0 starts the replacement server before the activity rule launches MainActivity,
     * so the app's first requests already reach it.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val email = "buyer@example.org"
    /**
     * The getter re-reads ReplacementServer.state on each access instead of holding one snapshot.
     */
    private val st get() = ReplacementServer.state
    /**
     * The !! throws if the e-mail has no user yet, so call this only after login or newUser.
     */
    private fun user() = ReplacementServer.user(email)!!

    /**
     * Scrolling to the node first means taps also land on buttons below the fold of the scrolled
     * screens.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** The button [text] of the open dialog (the screen may show the same text). */
    private fun dialogButton(text: String): SemanticsNodeInteraction =
        compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /** The address of the next activity the app starts (a Custom Tab, a site page). */
    private fun nextOpenedUrl(): String {
        // Each poll takes the next started intent, from the activity first and then from the
        // application, and keeps its data string. Taking an intent removes it from the queue, so
        // each call returns a later link.
        var url: String? = null
        compose.waitUntil("an opened link", NETWORK_WAIT_MS) {
            url = (shadowOf(compose.activity).nextStartedActivity ?: shadowOf(compose.activity.application).nextStartedActivity)?.dataString
            url != null
        }
        return url!!
    }

    /** Waits for the server's state, letting the app's main thread run meanwhile. */
    private fun waitServer(what: String, condition: () -> Boolean) =
        compose.waitUntil(what, NETWORK_WAIT_MS) { compose.waitForIdle(); synchronized(ReplacementServer) { condition() } }

    /** Opens «Личный кабинет» and waits for the loaded profile (its last button shows with it). */
    private fun openAccount() {
        compose.openMenuItem("Личный кабинет")
        // exact = true keeps the match from landing on longer text that merely contains this
        // label.
        compose.waitForText("Удалить аккаунт", exact = true)
    }

    @Test
    fun guestPromoThenLoginAndEachPeriodOpensPaymentLink() {
        compose.openMenuItem("Выбрать Premium")
        click("Ввести промокод")
        // An unknown code is tried first, then a lowercase valid code, which the message shows in
        // upper case.
        compose.onNodeWithText("Промокод").performTextInput("NOPE")
        click("Применить")
        compose.waitForText("Промокод не найден")
        compose.onNodeWithText("Промокод").performTextClearance()
        compose.onNodeWithText("Промокод").performTextInput("year25")
        click("Применить")
        compose.waitForText("Промокод YEAR25 применён: скидка 25%")
        compose.onNodeWithText("Промокод не действует на этот тариф").assertExists()

        // A guest is sent to login; back on the plans, each period opens its payment link.
        click("Оформить подписку")
        // The subscribe button sends the guest to login, and the test completes it there.
        compose.enterEmailAndCode(email)
        compose.waitForText("Оформить подписку")
        click("166 ₽ / месяц")
        click("Оформить подписку")
        // The first link follows the period picked just above. The second link, after reopening
        // through «Тарифы», is the monthly plan, as the invoice order below confirms.
        assertTrue(nextOpenedUrl().contains("/pay/"))
        compose.waitForText("Моя подписка")
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.openMenuItem("Тарифы")
        click("Оформить подписку")
        assertTrue(nextOpenedUrl().contains("/pay/"))
        synchronized(ReplacementServer) {
            // The code covers YEARLY only: the monthly link goes without it.
            assertEquals(listOf("plan YEARLY promo YEAR25" to 1493, "plan MONTHLY" to 333), st.invoices.map { it.purpose to it.amountRub })
            assertTrue(st.invoices.none { it.paid } && !user().isPaid())
        }
    }

    @Test
    fun tooManyPromoChecksAreRefused() {
        // The guest's try list is filled with PROMO_TRIES fresh timestamps, so the very next check
        // is already over the limit.
        synchronized(ReplacementServer) { st.promoTries["guest"] = MutableList(PROMO_TRIES) { now() } }
        compose.openMenuItem("Выбрать Premium")
        click("Ввести промокод")
        compose.onNodeWithText("Промокод").performTextInput("START10")
        click("Применить")
        compose.waitForText("Слишком много попыток. Подождите минуту")
        // After the refusal, the entry button is gone from the screen.
        compose.onNodeWithText("Ввести промокод").assertDoesNotExist()
    }

    @Test
    fun cancelShowsWhatIsLostAndTurnsOffAutoRenew() {
        compose.logIn(email)
        backend.setPaid(email, 20, "YEARLY")
        openAccount()
        compose.waitForText("Тариф: «Премиум · на год»")
        // The switch is found through its sibling label. This first click turns auto-renew on, and
        // the test waits for the server to record it.
        compose.onNode(isToggleable() and hasAnySibling(hasText("Автопродление"))).performScrollTo().performClick()
        waitServer("auto-renew on") { user().autoRenew }

        click("Отменить подписку")
        compose.waitForText("В банк дней перейдёт:")
        // dialogButton picks the dialog's button, not the screen button with the same text.
        dialogButton("Отменить подписку").performClick()
        waitServer("auto-renew off") { !user().autoRenew }
        compose.waitForText("Автопродление отключено")
        // Cancelling turns off only renewal; the paid period stays.
        assertTrue(user().isPaid())
    }

    @Test
    fun devicesRenamedUnboundWithCooldownAndRemoved() {
        compose.logIn(email)
        synchronized(ReplacementServer) {
            // Both devices are appended under the lock with ids from nextId, after the logged-in
            // device.
            user().devices += DeviceRecord(st.nextId("d"), "tablet-1", "Планшет", now())
            user().devices += DeviceRecord(st.nextId("d"), "laptop-1", "Ноутбук", now())
        }
        // Rows follow the server's order; each has «Имя» and «Отвязать».
        fun row(label: String) = user().devices.indexOfFirst { it.label == label }
        openAccount()
        compose.waitForText("Ноутбук")

        // row() is read when called, so each index follows the server's current list, including
        // after the rename.
        compose.onAllNodesWithText("Имя")[row("Планшет")].performClick()
        compose.onNodeWithText("Новое имя").performTextInput("Рабочий планшет")
        dialogButton("Сохранить").performClick()
        compose.waitForText("Рабочий планшет")

        compose.onAllNodesWithText("Отвязать")[row("Рабочий планшет")].performClick()
        dialogButton("Отвязать").performClick()
        compose.waitForNoText("Рабочий планшет")
        // A second self-unbind within the cooldown is refused with the server's reason.
        compose.onAllNodesWithText("Отвязать")[row("Ноутбук")].performClick()
        dialogButton("Отвязать").performClick()
        // The laptop's unbind comes right after the tablet's, so the server refuses it with its
        // cooldown text.
        compose.waitForText("Отвязать устройство можно раз в 30 дн.")
        assertTrue(user().devices.any { it.label == "Ноутбук" } && user().devices.none { it.label == "Рабочий планшет" })

        compose.onNodeWithContentDescription("Назад").performClick()
        // The device list is also reachable from the referral screen, and it offers «Удалить»
        // there.
        compose.openMenuItem("Рефералы")
        compose.waitForText("Мои устройства")
        click("Мои устройства")
        compose.waitForText("Ноутбук")
        compose.onAllNodesWithText("Удалить")[row("Ноутбук")].performClick()
        // Removal is checked on the server, not only on screen.
        waitServer("device removed") { user().devices.none { it.label == "Ноутбук" } }
    }

    @Test
    fun giftSendAndGiftCodeAreRefusedUnpaid() {
        compose.logIn(email)
        // The gift code is created by the admin hook and is never paid, so activating it must
        // fail.
        val code = AdminHooks.createGift()
        openAccount()
        compose.onNodeWithText("Подарочный код").performScrollTo().performTextInput(code)
        click("Активировать")
        compose.waitForText("Подарок не оплачен")
        dialogButton("OK").performClick()

        compose.onNodeWithText("E-mail получателя").performScrollTo().performTextInput("friend@example.org")
        click("Подарить")
        compose.waitForText("Подарки на тестовом сервере недоступны")
        assertTrue(!user().isPaid())
    }

    @Test
    fun deleteAccountWithEmailCode() {
        // The user is created before login with no referral code and then made paid, so the home
        // screen shows the premium server.
        synchronized(ReplacementServer) { st.newUser(email, null) }
        backend.setPaid(email, 30)
        compose.logIn(email)
        compose.waitForText("PREMIUM сервер")
        openAccount()
        click("Удалить аккаунт")
        compose.waitForText("Мы отправили код на $email")
        val code = ReplacementServer.lastCode(email)!!
        // The wrong code always differs from the real one: «111111» when the real code is
        // «000000», and «000000» otherwise.
        compose.onNodeWithText("Код из письма").performTextInput(if (code == "000000") "111111" else "000000")
        dialogButton("Удалить").performClick()
        compose.waitForText("Неверный код")
        assertTrue(user().deletedAt == null)

        compose.onNodeWithText("Код из письма").performTextClearance()
        compose.onNodeWithText("Код из письма").performTextInput(code)
        dialogButton("Удалить").performClick()
        compose.waitForText("Аккаунт удалён")
        // st.users.single() also checks that the server holds exactly one user.
        assertTrue(st.users.single().deletedAt != null)
        dialogButton("OK").performClick()
        // Logged out and back on the free server: the menu offers the login again.
        compose.waitForText("Бесплатный сервер")
        compose.onNodeWithText("PREMIUM сервер").assertDoesNotExist()
        compose.openMenuItem("Войти")
    }

    @Test
    fun referralShowsCodeStatsPolicyAndRefusedTrial() {
        val referrer = synchronized(ReplacementServer) { st.newUser("ref@example.org", null) }
        // Logging in with the referrer's code makes this user a referral.
        compose.logIn(email, referralCode = referrer.referralCode)
        val me = user()
        synchronized(ReplacementServer) {
            st.newUser("f1@example.org", me.referralCode)
            // The first friend stays unpaid and the second has been paid for eight days. The
            // expected stats below are two registered, one waiting and one with a bonus.
            st.newUser("f2@example.org", me.referralCode).paidSince = now() - 8 * DAY_MS
        }
        compose.openMenuItem("Рефералы")
        compose.waitForText(me.referralCode, exact = true)
        compose.onNodeWithText("https://links.example/r/${me.referralCode}").assertExists()
        for ((label, count) in listOf("Зарегистрировались" to 2, "Ждут вас" to 1, "Бонус начислен" to 1, "Всего бонусных дней" to 10)) {
            compose.onNode(hasText(label) and hasText("$count")).assertExists()
        }

        click("Условия реферальной программы")
        // The URL is passed as the assertion message, so a failure shows the address that was
        // actually opened.
        nextOpenedUrl().let { assertTrue(it, it.startsWith("https://app-site.example/terms/") && it.endsWith("#referral")) }

        click("Активировать пробный период")
        compose.waitForText("Пробный период на тестовом сервере недоступен")
        // A refused trial leaves trialUntil unset.
        assertTrue(me.trialUntil == null)
    }
}
