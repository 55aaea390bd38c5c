/*
 * A new support request through MainActivity against the replacement server: a guest's ticket with
 * screenshots from the gallery, a signed-in user's with a camera shot, and a refused one whose
 * draft is kept.
 */
package ru.zendevia.app.support

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.zendevia.app.MainActivity
import ru.zendevia.app.stubs.ReplacementServer
import ru.zendevia.app.testing.BackendRule
import ru.zendevia.app.testing.NETWORK_WAIT_MS
import ru.zendevia.app.testing.logIn
import ru.zendevia.app.testing.openMenuItem
import ru.zendevia.app.testing.waitFor
import ru.zendevia.app.testing.waitForText

/**
 * Native graphics mode makes Bitmap compress and decode produce real pixels, so the tests can
 * check the sizes of the attachments the server received.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SupportTicketTest {
    /**
     * The backend rule is ordered before the activity rule, so MainActivity talks to the
     * replacement server from its first request.
     */
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each poll in waitFor reads the server's current tickets. The copy is taken
     * under the server's lock, so a ticket added by the server while the test reads does not
     * change the list being checked.
     */
    private val tickets get() = synchronized(ReplacementServer) { ReplacementServer.state.tickets.toList() }

    private fun openSupport() {
        compose.openMenuItem("Связаться с поддержкой")
        // Waits for the support form's title, so the fields below exist before the test types into
        // them.
        compose.waitForText("Написать в поддержку")
    }

    /** A picture in the gallery: a content Uri that the resolver answers with a PNG of [w] x [h]. */
    private fun galleryImage(n: Int, w: Int = 320, h: Int = 240): Uri {
        // [n] keeps each picture's Uri distinct, so several can be registered and picked together.
        val uri = Uri.parse("content://media/external/images/media/$n")
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // The supplier builds a new stream for every open, so the app can read the same Uri more
        // than once and still start at the first byte.
        shadowOf(backend.context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        return uri
    }

    /** Attach sheet → «Галерея»; the system picker is answered with [uris]. */
    private fun pickFromGallery(vararg uris: Uri) {
        compose.onNodeWithText("Прикрепить скриншот", substring = true).performScrollTo().performClick()
        compose.waitForText("Галерея")
        compose.onNodeWithText("Галерея").performClick()
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        // Tapping «Галерея» starts the system picker for a result. The test answers it directly:
        // the first Uri seeds the ClipData and the rest are added as items, as a multi-select
        // picker returns them. [uris] must not be empty, or first() throws.
        val picker = activity.nextStartedActivityForResult
        val clip = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    private fun waitForShots(count: Int) = compose.waitUntil("$count shots", NETWORK_WAIT_MS) {
        // Each attached shot has its own remove button, so their count is the number of shots in
        // the form.
        compose.onAllNodesWithContentDescription("Убрать скриншот").fetchSemanticsNodes().size == count
    }

    private fun decode(bytes: ByteArray) = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

    @Test
    fun guestSendsTicketWithTwoGalleryShotsAndTheDraftIsCleared() {
        openSupport()
        compose.onNodeWithText("E-mail для ответа").performTextInput("guest@example.org")
        compose.onNodeWithText("Не работает подключение").performClick()
        // Both categories are clicked, and the ticket must carry BILLING, so the later choice
        // replaces the earlier one.
        compose.onNodeWithText("Вопрос по оплате/подписке").performClick()
        compose.onNodeWithText("Опишите проблему").performTextInput("Оплатил, но Premium не включился")
        // The first picture is larger than MAX_SIDE on its long side, and the second uses the
        // default 320 x 240. If the scale-down keeps proportions, the later check of 1280 means
        // 1600 × MAX_SIDE / 2400 = 1280, that is a MAX_SIDE of 1920.
        pickFromGallery(galleryImage(1, 2400, 1600), galleryImage(2))
        waitForShots(2)

        compose.onNodeWithText("Отправить").performScrollTo().performClick()
        compose.waitFor("ticket") { tickets.isNotEmpty() }
        // This is the only ticket on a fresh server, so it gets number 1.
        compose.waitForText("Обращение №1 отправлено")
        val t = tickets.single()
        assertEquals("guest@example.org", t.email)
        // A guest ticket carries only the typed e-mail, with no user id.
        assertEquals(null, t.userId)
        assertEquals("BILLING", t.category)
        assertEquals("Оплатил, но Premium не включился", t.message)
        // Both pictures were PNGs in the gallery but arrive as JPEG, so every attachment is
        // re-encoded before it is sent.
        assertEquals(listOf("image/jpeg", "image/jpeg"), t.attachments.map { it.mimeType })
        // The large picture is sent scaled down to MAX_SIDE on its longer side.
        decode(t.attachments[0].bytes).let { assertEquals(MAX_SIDE to 1280, it.width to it.height) }

        // Sent: the form and its screenshots are no longer kept as a draft.
        assertEquals("", SupportDrafts.loadForm(backend.context).message)
        assertTrue(runBlocking { SupportDrafts.loadFormShots(backend.context) }.isEmpty())
    }

    @Test
    fun signedInUserSendsCameraShotTurnedUpright() {
        compose.logIn("camera@example.org")
        // Granting the camera permission before opening the form lets «Камера» open the camera
        // screen without a permission request.
        shadowOf(backend.context as Application).grantPermissions(Manifest.permission.CAMERA)
        openSupport()
        compose.onNodeWithText("E-mail для ответа").assertDoesNotExist()
        compose.onNodeWithText("Опишите проблему").performTextInput("Приложение пишет «Нет интернета»")
        compose.onNodeWithText("Прикрепить скриншот", substring = true).performScrollTo().performClick()
        compose.waitForText("Камера")
        compose.onNodeWithText("Камера").performClick()
        // The shutter appears only once the camera screen is up, so it is polled rather than
        // clicked at once.
        compose.waitUntil("shutter", NETWORK_WAIT_MS) {
            compose.onAllNodesWithContentDescription("Сделать снимок").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Сделать снимок").performClick()
        waitForShots(1)

        compose.onNodeWithText("Отправить").performScrollTo().performClick()
        compose.waitFor("ticket") { tickets.isNotEmpty() }
        val t = tickets.single()
        assertEquals(backend.server.user("camera@example.org")!!.id, t.userId)
        // The camera's landscape frame (rotated 90°) arrives upright.
        decode(t.attachments.single().bytes).let { assertEquals(960 to 1280, it.width to it.height) }
    }

    @Test
    fun shotLimitAndShortMessageAreRefusedAndTheDraftIsKept() {
        openSupport()
        compose.onNodeWithText("E-mail для ответа").performTextInput("guest@example.org")
        pickFromGallery(galleryImage(1), galleryImage(2))
        waitForShots(2)
        // 2 + 4 = 6 shots picked, one more than the five the warning names. Only MAX_SHOTS are
        // kept.
        pickFromGallery(galleryImage(3), galleryImage(4), galleryImage(5), galleryImage(6))
        waitForShots(MAX_SHOTS)
        compose.waitForText("Можно прикрепить не больше 5 скриншотов")

        // "Не могу" is 7 characters, three short of the 10 the form requires, so sending is
        // refused.
        compose.onNodeWithText("Опишите проблему").performTextInput("Не могу")
        compose.onNodeWithText("Отправить").performScrollTo().performClick()
        compose.waitForText("минимум 10 символов")
        assertTrue(tickets.isEmpty())

        // The unsent form stays on disk with its screenshots.
        val draft = SupportDrafts.loadForm(backend.context)
        assertEquals("guest@example.org" to "Не могу", draft.email to draft.message)
        // The draft keeps only the accepted shots, not the one over the limit.
        assertEquals(MAX_SHOTS, runBlocking { SupportDrafts.loadFormShots(backend.context) }.size)
    }
}
