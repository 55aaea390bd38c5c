/*
 * Server choice, the premium gate, the connection settings and the excluded apps, through
 * MainActivity against the replacement server. The config and the Builder side of the saved
 * settings are checked in VpnCoreTest.
 */
package ru.zendevia.app.vpn

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.zendevia.app.MainActivity
import ru.zendevia.app.stubs.DAY_MS
import ru.zendevia.app.stubs.now
import ru.zendevia.app.testing.BackendRule
import ru.zendevia.app.testing.enterEmailAndCode
import ru.zendevia.app.testing.logIn
import ru.zendevia.app.testing.openMenuItem
import ru.zendevia.app.testing.waitForNoText
import ru.zendevia.app.testing.waitForText

/** A phone-sized screen, so the whole settings list fits as on a device. */
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class VpnUiTest {
    /**
     * BackendRule has the lower order, so the replacement server is running before the Compose
     * rule launches MainActivity and the app makes its first requests.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Fetched again on each read from the activity's ViewModelProvider, so the test sees the same
     * VpnViewModel instance the screens write to; it needs the activity to exist.
     */
    private val vm get() = ViewModelProvider(compose.activity)[VpnViewModel::class.java]

    /** A user the server already has, paid for a month. */
    private fun paidUser(email: String) = synchronized(backend.server) {
        // The user is written straight into the server state, under the server's monitor as every
        // other access to it here, so the account is already paid when the app logs in.
        backend.server.state.newUser(email, null).paidUntil = now() + 30 * DAY_MS
    }

    /** A launcher app the package manager lists, as the user installed it. */
    private fun installApp(pkg: String, label: String) {
        // nonLocalizedLabel supplies the name without resources; it is the text the tests later
        // wait for and tap in the app list.
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        // A ResolveInfo for the MAIN/LAUNCHER intent makes a query for launcher activities return
        // this package; installPackage alone only lists the package.
        pm.addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply {
                // The activity carries the same ApplicationInfo, so the label reached through the
                // resolve result is the one set above.
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = info }
            },
        )
    }

    /**
     * The top bar's back arrow, matched by its description; leaving this way is what brings up the
     * unsaved-changes dialogs.
     */
    private fun back() = compose.onNodeWithContentDescription("Назад").performClick()

    /**
     * No logIn here: the app starts signed out, so choosing the paid server must hit the gate, and
     * logging in from the gate must finish the choice.
     */
    @Test fun freeUserMeetsTheGateAndLoginResumesThePremiumChoice() {
        val email = "gate@example.org"
        paidUser(email)
        compose.waitForText("Бесплатный сервер")
        compose.onNodeWithText("Бесплатный сервер").performClick()
        compose.waitForText("Платный")
        compose.onNodeWithText("Платный").performClick()
        compose.waitForText("Нужен Premium")
        // The gate does not switch the tier: the selection stays FREE until a Premium account is
        // confirmed.
        assertEquals(ServerTier.FREE, vm.selectedTier.value)

        compose.onNodeWithText("Тарифы").performClick()
        compose.waitForText("Выбор подписки")
        back()
        compose.waitForText("Нужен Premium")

        // An account that has Premium: after the login the premium server is chosen, back on home.
        compose.onNodeWithText("Уже есть Premium? Войти").performClick()
        // The gate's button has already opened the login, so only the email and the code remain to
        // be entered.
        compose.enterEmailAndCode(email)
        compose.waitForText("PREMIUM сервер")
        compose.waitForText("Нажмите, чтобы подключиться")
        // Both texts were awaited first, so the app is back on home before the tier is read.
        assertEquals(ServerTier.PREMIUM, vm.selectedTier.value)
    }

    /**
     * A paid account moves between the tiers freely; switching back to paid must not show the
     * gate.
     */
    @Test fun premiumUserSwitchesBetweenFreeAndPremium() {
        val email = "switch@example.org"
        paidUser(email)
        compose.logIn(email)
        compose.waitForText("PREMIUM сервер")
        compose.onNodeWithText("PREMIUM сервер").performClick()
        compose.waitForText("Бесплатный")
        compose.onNodeWithText("Бесплатный").performClick()
        compose.waitForText("Бесплатный сервер")
        assertEquals(ServerTier.FREE, vm.selectedTier.value)

        compose.onNodeWithText("Бесплатный сервер").performClick()
        compose.waitForText("Платный")
        compose.onNodeWithText("Платный").performClick()
        compose.waitForText("PREMIUM сервер")
        // Waiting for the gate's text to be absent, rather than checking once, covers a dialog
        // that opens late.
        compose.waitForNoText("Нужен Premium")
        assertEquals(ServerTier.PREMIUM, vm.selectedTier.value)
    }

    @Test fun settingsSavedWithRussianDirectAndAnExcludedApp() {
        installApp("org.telegram.messenger", "Telegram")
        installApp("org.example.notes", "Заметки")
        installApp("ru.sberbankmobile", "СберБанк Онлайн")
        val email = "settings@example.org"
        paidUser(email)
        compose.logIn(email)
        compose.waitForText("PREMIUM сервер")
        compose.openMenuItem("Настройки подключения")
        compose.waitForText("Не выбрано")
        // The Russian-sites switch is the only toggleable node on this screen; the click changes
        // only the draft.
        compose.onNode(isToggleable()).performClick()

        compose.onNodeWithText("Приложения-исключения").performClick()
        compose.waitForText("Telegram")
        // The bank always goes direct: shown ticked, a tap changes nothing.
        compose.onNodeWithText("Всегда напрямую").assertExists()
        // The bank's row is locked, so the tap leaves the selection unchanged and Готово stays
        // disabled.
        compose.onNodeWithText("СберБанк Онлайн").performClick()
        compose.onNodeWithText("Готово").assertIsNotEnabled()
        // The filter "tele" matches Telegram only, so Заметки disappears from the list while
        // Telegram stays tappable.
        compose.onNodeWithText("Поиск приложения").performTextInput("tele")
        compose.waitForNoText("Заметки")
        compose.onNodeWithText("Telegram").performClick()
        compose.onNodeWithText("Готово").performClick()

        // Back on settings, the switch kept its draft; nothing is saved before «Применить».
        compose.waitForText("Выбрано: 1")
        // The switch was toggled, yet the view model still holds false: the draft reaches it only
        // through Применить.
        assertFalse(vm.russianDirect.value)
        compose.onNodeWithText("Применить").performClick()
        compose.waitForText("Сохранено.")
        assertTrue(vm.russianDirect.value)
        // Only Telegram is saved; the bank, although shown ticked, is not in excludedApps.
        assertEquals(setOf("org.telegram.messenger"), vm.excludedApps.value)
    }

    /**
     * Each screen guards its own draft: the app picker asks about the choice, and settings asks
     * about the switch.
     */
    @Test fun leavingWithUnsavedChangesAsksFirst() {
        installApp("org.telegram.messenger", "Telegram")
        val email = "leave@example.org"
        paidUser(email)
        compose.logIn(email)
        compose.waitForText("PREMIUM сервер")

        // Excluded apps: a changed choice asks; «Не сохранять» keeps the old one.
        compose.openMenuItem("Настройки подключения")
        compose.waitForText("Не выбрано")
        compose.onNodeWithText("Приложения-исключения").performClick()
        compose.waitForText("Telegram")
        compose.onNodeWithText("Telegram").performClick()
        back()
        compose.waitForText("Сохранить выбор?")
        // Discarding returns to settings with the old empty choice, shown as Не выбрано.
        compose.onNodeWithText("Не сохранять").performClick()
        compose.waitForText("Не выбрано")

        // Settings: leaving without saving drops the draft, saving from the dialog applies it.
        compose.onNode(isToggleable()).performClick()
        // Leaving settings with a toggled switch must ask before dropping the change.
        back()
        compose.waitForText("Сохранить изменения?")
        compose.onNodeWithText("Не сохранять").performClick()
        compose.waitForText("Нажмите, чтобы подключиться")
        // After the discard, the saved value is still false.
        assertFalse(vm.russianDirect.value)

        compose.openMenuItem("Настройки подключения")
        compose.waitForText("Не выбрано")
        compose.onNode(isToggleable()).performClick()
        back()
        compose.waitForText("Сохранить изменения?")
        // Saving from the dialog applies the draft and leaves for home in the same step.
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitForText("Нажмите, чтобы подключиться")
        assertTrue(vm.russianDirect.value)
    }

    /**
     * No login: a free user sees an upsell in place of the app picker, and it leads to the plans
     * screen.
     */
    @Test fun excludedAppsAreLockedForFreeUsers() {
        compose.waitForText("Нажмите, чтобы подключиться")
        compose.openMenuItem("Настройки подключения")
        compose.waitForText("Подключить Premium")
        compose.onNodeWithText("Не выбрано").assertDoesNotExist()
        compose.onNodeWithText("Подключить Premium").performClick()
        compose.waitForText("Выбор подписки")
    }
}
