/*
 * My tickets and the ticket chat through MainActivity against the replacement server: the list
 * (and its cached copy offline), replies with a screenshot, the silent refresh, the outbox, edits,
 * deletions, closing, attachments and the menu's unread dot.
 */
package ru.zendevia.app.support

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.zendevia.app.MainActivity
import ru.zendevia.app.stubs.AdminHooks
import ru.zendevia.app.stubs.MessageRecord
import ru.zendevia.app.stubs.ReplacementServer
import ru.zendevia.app.stubs.TicketRecord
import ru.zendevia.app.stubs.now
import ru.zendevia.app.testing.BackendRule
import ru.zendevia.app.testing.NETWORK_WAIT_MS
import ru.zendevia.app.testing.logIn
import ru.zendevia.app.testing.openMenu
import ru.zendevia.app.testing.openMenuItem
import ru.zendevia.app.testing.waitFor
import ru.zendevia.app.testing.waitForNoText
import ru.zendevia.app.testing.waitForText

/**
 * Each test writes tickets and answers straight into the replacement server's state, drives the
 * chat UI, and then checks both the screen and the same server records. Those records are mutable
 * objects the server updates, so waitFor on a held TicketRecord sees changes as the app's requests
 * land.
 */
@RunWith(RobolectricTestRunner::class)
class TicketsChatTest {
    @get:Rule(order = 0) val backend = BackendRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The seeded tickets and the login share this e-mail, which is how the signed-in user sees
     * tickets created as a guest.
     */
    private val email = "chat@example.org"

    /** A ticket the user sent (as a guest from the same e-mail), with [own] chat messages of theirs. */
    private fun seedTicket(text: String, vararg own: String): TicketRecord = synchronized(ReplacementServer) {
        // The server state is changed under its own lock, the same lock other tests use around
        // ReplacementServer.state. Ticket numbers follow the list size, so the first seeded ticket
        // is number 1, the second number 2, and so on.
        val st = ReplacementServer.state
        TicketRecord(st.nextId("t"), st.tickets.size + 1, null, email, "CONNECTION_ISSUE", text, null, now()).also { t ->
            own.forEach { t.messages += MessageRecord(st.nextId("m"), false, it, now()) }
            st.tickets += t
        }
    }

    /**
     * A small JPEG of known bytes, used as an admin attachment so the saved gallery copy can be
     * compared byte for byte.
     */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /** Signs in, opens «Мои обращения» and the ticket whose opening message starts with [text]. */
    private fun openChat(text: String) {
        compose.logIn(email)
        compose.openMenuItem("Мои обращения")
        compose.waitForText(text)
        compose.onNodeWithText(text, substring = true).performClick()
        // «Закрыть обращение» is shown on the chat screen, so after this the chat is open and its
        // reply field can be used.
        compose.waitForText("Закрыть обращение")
    }

    @Test
    fun listAndChatComeFromServerThenFromCacheWhenOffline() {
        val t = seedTicket("Не открывается сайт банка")
        AdminHooks.reply(t.number, "Попробуйте другой сервер")
        compose.logIn(email)
        compose.openMenuItem("Мои обращения")
        compose.waitForText("Не открывается сайт банка")
        // The list shows the category as its label, here the one for CONNECTION_ISSUE.
        compose.onNodeWithText("Не работает подключение").assertExists()
        compose.onNodeWithText("Нет сети").assertDoesNotExist()
        compose.onNodeWithText("Не открывается сайт банка").performClick()
        compose.waitForText("Попробуйте другой сервер")
        // This first back press leaves the chat for the list while the server is still up, so both
        // the list and the chat have been loaded once and cached.
        compose.onNodeWithContentDescription("Назад").performClick()

        backend.server.serverDown = true
        // With the server down, a second back press leaves the list. Reopening it can then only
        // show the cached copy, under the «Нет сети» notice.
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.openMenuItem("Мои обращения")
        compose.waitForText("Нет сети", exact = true)
        compose.waitForText("Не открывается сайт банка")
        compose.onNodeWithText("Не открывается сайт банка").performClick()
        compose.waitForText("Попробуйте другой сервер")
        // The chat, too, is served from the cache, with the offline notice still shown.
        compose.onNodeWithText("Нет сети").assertExists()
    }

    @Test
    fun replyWithCameraShotThenAdminAnswerArrivesBySilentRefresh() {
        val t = seedTicket("Медленно работает ночью")
        shadowOf(backend.context as android.app.Application).grantPermissions(Manifest.permission.CAMERA)
        openChat("Медленно работает ночью")

        compose.onNodeWithContentDescription("Прикрепить скриншот").performClick()
        compose.waitForText("Камера")
        compose.onNodeWithText("Камера").performClick()
        compose.waitUntil("shutter", NETWORK_WAIT_MS) {
            compose.onAllNodesWithContentDescription("Сделать снимок").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Сделать снимок").performClick()
        compose.waitUntil("shot attached", NETWORK_WAIT_MS) {
            compose.onAllNodesWithContentDescription("Убрать скриншот").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Ответ").performTextInput("Вот скриншот")
        compose.onNodeWithText("Отправить").performClick()
        // t is the record held in the server's state, so this waits until the server has stored
        // both the reply and its one attachment.
        compose.waitFor("reply with its shot") { t.messages.any { it.text == "Вот скриншот" } && t.attachments.size == 1 }
        compose.waitForText("Вот скриншот", exact = true)
        // The attachment belongs to the reply message, which is the last one in the ticket.
        assertEquals(t.messages.last().id, t.attachments.single().messageId)

        AdminHooks.reply(t.number, "Проверяем ваш сервер")
        // Nothing is tapped here: the open chat's silent refresh brings in the admin answer.
        compose.waitForText("Проверяем ваш сервер")
        // The open chat read the answer, and the user's message shows the support side read it.
        compose.waitFor("answer read") { t.messages.last().readAt != null }
        AdminHooks.markSeen(t.number)
        // Once support has marked the chat seen, the user's message shows the «Прочитано» receipt.
        // This is polled because it arrives with a later refresh.
        compose.waitUntil("read receipt", NETWORK_WAIT_MS) {
            compose.onAllNodesWithContentDescription("Прочитано").fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun replyQueuedOfflineIsSentOnRetry() {
        val t = seedTicket("Не подключается в метро")
        openChat("Не подключается в метро")

        // With the server down, the reply goes to the outbox. It is shown as waiting, and the
        // server's ticket stays without messages.
        backend.server.serverDown = true
        compose.onNodeWithText("Ответ").performTextInput("Пишу без сети")
        compose.onNodeWithText("Отправить").performClick()
        compose.waitForText("Ожидает отправки")
        compose.waitForText("Нет сети", exact = true)
        assertTrue(t.messages.isEmpty())

        backend.server.serverDown = false
        compose.onNodeWithText("Повторить").performClick()
        compose.waitForNoText("Ожидает отправки")
        // singleOrNull is null unless the server holds exactly one message, so the retry must send
        // the queued reply once and only once.
        compose.waitFor("queued reply sent") { t.messages.singleOrNull()?.text == "Пишу без сети" }
        compose.waitForText("Пишу без сети")
    }

    @Test
    fun outboxKeepsRepliesQueuedAtTheSameTime() {
        val context = compose.activity
        // Twenty adds run at the same time on the IO dispatcher, straight on Outbox without the
        // UI. "t1" only needs to be a ticket id string.
        val queued = runBlocking(Dispatchers.IO) {
            (1..20).map { async { Outbox.add(context, "t1", "Ответ $it", emptyList()).localId } }.awaitAll()
        }
        // The stored set must equal the returned ids, so no add overlapping another is lost and
        // nothing else is stored.
        assertEquals(queued.toSet(), Outbox.load(context).map { it.localId }.toSet())
    }

    @Test
    fun ownMessageEditedThenDeleted() {
        val t = seedTicket("Вопрос про оплату", "Первая версия")
        openChat("Вопрос про оплату")

        // A long press on one's own message opens the menu with «Изменить» and «Удалить».
        compose.onNodeWithText("Первая версия").performTouchInput { longClick() }
        compose.waitForText("Изменить")
        compose.onNodeWithText("Изменить").performClick()
        // Editing loads the message's text into the editable reply field.
        compose.onNode(hasSetTextAction() and hasText("Первая версия")).assertExists()
        compose.onNodeWithText("Ответ").performTextClearance()
        compose.onNodeWithText("Ответ").performTextInput("Исправленная версия")
        compose.onNodeWithText("Сохранить").performClick()
        // single() also checks that the edit changed the message in place rather than adding a new
        // one.
        compose.waitFor("message edited") { t.messages.single().text == "Исправленная версия" }
        compose.waitForText("Исправленная версия")

        compose.onNodeWithText("Исправленная версия").performTouchInput { longClick() }
        compose.waitForText("Удалить")
        compose.onNodeWithText("Удалить").performClick()
        compose.waitFor("message deleted") { t.messages.isEmpty() }
        compose.waitForNoText("Исправленная версия")
    }

    @Test
    fun replyDraftKeptAcrossVisitsAndAfterEditingTheOpeningMessage() {
        val t = seedTicket("Не работает на Wi-Fi")
        // A second ticket gives another chat, used to check that the draft belongs only to the
        // first.
        seedTicket("Другое обращение")
        openChat("Не работает на Wi-Fi")
        compose.onNodeWithText("Ответ").performTextInput("Черновик ответа")
        // Each ticket has its own draft: none in the other one, this one's back on return.
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.waitForText("Другое обращение")
        compose.onNodeWithText("Другое обращение").performClick()
        compose.waitForText("Закрыть обращение")
        compose.onNode(hasSetTextAction() and hasText("Черновик ответа")).assertDoesNotExist()
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.waitForText("Не работает на Wi-Fi")
        compose.onNodeWithText("Не работает на Wi-Fi").performClick()
        // The draft is polled, since it may appear only after the chat screen has opened.
        compose.waitUntil("draft back", NETWORK_WAIT_MS) {
            compose.onAllNodes(hasSetTextAction() and hasText("Черновик ответа")).fetchSemanticsNodes().isNotEmpty()
        }

        // The opening message is edited through the same field; the draft comes back after.
        compose.onNodeWithText("Не работает на Wi-Fi").performTouchInput { longClick() }
        compose.waitForText("Изменить")
        compose.onNodeWithText("Изменить").performClick()
        compose.onNodeWithText("Ответ").performTextClearance()
        compose.onNodeWithText("Ответ").performTextInput("Не работает на домашнем Wi-Fi")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitFor("opening message edited") { t.message == "Не работает на домашнем Wi-Fi" }
        compose.waitForText("Не работает на домашнем Wi-Fi")
        compose.waitUntil("draft back after the edit", NETWORK_WAIT_MS) {
            compose.onAllNodes(hasSetTextAction() and hasText("Черновик ответа")).fetchSemanticsNodes().isNotEmpty()
        }
        assertTrue(t.messages.isEmpty())
    }

    @Test
    fun ticketClosedByUser() {
        val t = seedTicket("Больше не нужно")
        openChat("Больше не нужно")
        compose.onNodeWithText("Закрыть обращение").performClick()
        compose.waitForText("Обращение закрыто")
        // Closing from the app sets the server ticket to RESOLVED and marks the user as the one
        // who closed it.
        compose.waitFor("ticket closed") { t.status == "RESOLVED" && t.closedByUser }
    }

    @Test
    fun attachmentOpenedFullScreenAndSaved() {
        val t = seedTicket("Как настроить исключения")
        val picture = jpeg()
        AdminHooks.reply(t.number, "Смотрите на снимке", listOf(picture))
        // The gallery: MediaStore's next item is media/1, and its bytes land here.
        val gallery = ByteArrayOutputStream()
        shadowOf(backend.context.contentResolver).apply {
            // Per the comment above, this makes the next MediaStore insert media/1. Bytes the app
            // writes to that Uri are then collected in the gallery stream.
            setNextDatabaseIdForInserts(0)
            registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), gallery)
        }
        openChat("Как настроить исключения")

        // The thumbnail's download is on disk once its ".type" file is written (a placeholder with
        // the same description stands in before that).
        val cached = backend.context.supportCacheDir().resolve("attachments")
        // Polls the attachments cache until a ".type" file exists. Only then is the thumbnail the
        // real download, so a tap opens the viewer.
        compose.waitFor("thumbnail") { cached.list().orEmpty().any { it.endsWith(".type") } }
        // A tap can be lost while the chat is still settling: tap until the viewer is open.
        compose.waitUntil("viewer open", NETWORK_WAIT_MS) {
            // The viewer's «Закрыть» button marks it as open. Tapping stops as soon as it appears.
            val open = compose.onAllNodesWithContentDescription("Закрыть").fetchSemanticsNodes().isNotEmpty()
            if (!open) compose.onNodeWithContentDescription("Открыть вложение").performClick()
            open
        }
        compose.waitForText("Сохранить в галерею")
        compose.onNodeWithContentDescription("Вложение").assertExists()
        compose.onNodeWithText("Сохранить в галерею").performClick()
        compose.waitForText("Сохранено в галерею")
        // The original bytes, not a re-encoded picture.
        assertTrue(picture.contentEquals(gallery.toByteArray()))
        // Saving must make exactly one MediaStore insert, and its MIME type must be image/jpeg, as
        // the admin's attachment was.
        val insert = shadowOf(backend.context.contentResolver).insertStatements.single()
        assertEquals("image/jpeg", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
    }

    @Test
    fun unreadDotFollowsAdminAnswersAndGoesAwayOnceRead() {
        val t = seedTicket("Где мой чек")
        // The admin answer is added before login, so the user has an unread reply from the start.
        AdminHooks.reply(t.number, "Чек отправлен на почту")
        compose.logIn(email)
        compose.openMenu()
        compose.waitUntil("unread dot", NETWORK_WAIT_MS) {
            compose.onAllNodesWithContentDescription("Есть новые ответы").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Мои обращения").performClick()
        compose.waitForText("Где мой чек")
        compose.onNodeWithText("Где мой чек").performClick()
        compose.waitForText("Чек отправлен на почту")
        compose.onNodeWithContentDescription("Назад").performClick()
        // Two back presses leave the chat and then the list, so the menu can be opened again.
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.openMenu()
        compose.waitForText("Мои обращения")
        // The unread count comes back from the server after the chat was read.
        compose.waitUntil("no unread dot", NETWORK_WAIT_MS) {
            compose.onAllNodesWithContentDescription("Есть новые ответы").fetchSemanticsNodes().isEmpty()
        }
    }
}
