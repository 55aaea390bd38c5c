package ru.zendevia.app.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zendevia.app.MainActivity
import ru.zendevia.app.testing.BackendRule
import ru.zendevia.app.testing.logIn
import ru.zendevia.app.testing.openMenuItem

@RunWith(RobolectricTestRunner::class)
class ShellProbeTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun probe() {
        compose.logIn("probe@example.org")
        compose.openMenuItem("Настройки подключения")
        compose.waitForIdle()
        println("TREE1\n" + compose.onRoot(useUnmergedTree = false).printToString())
    }
}
