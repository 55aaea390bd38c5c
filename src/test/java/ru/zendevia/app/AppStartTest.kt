package ru.zendevia.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zendevia.app.testing.BackendRule
import ru.zendevia.app.testing.waitForText

/** MainActivity starts against the replacement server and shows home once the free config arrives. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun startsOnHomeWithFreeServerReady() {
        compose.waitForText("Нажмите, чтобы подключиться")
    }
}
