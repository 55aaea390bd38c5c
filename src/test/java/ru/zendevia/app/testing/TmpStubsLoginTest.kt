package ru.zendevia.app.testing

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.zendevia.app.MainActivity

@RunWith(RobolectricTestRunner::class)
class TmpStubsLoginTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test fun a_login() {
        compose.logIn("a@example.org")
        compose.waitFor("device bound") { backend.server.user("a@example.org")?.devices?.size == 1 }
        backend.setPaid("a@example.org", 30)
        compose.openMenuItem("Мои обращения")
        compose.waitForIdle()
    }

    @Test fun b_secondTestStartsLoggedOut() {
        compose.logIn("b@example.org")
        assertEquals(null, backend.server.user("a@example.org"))
    }
}
