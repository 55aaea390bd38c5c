/*
 * The new support request: e-mail for guests, category, message and up to MAX_SHOTS screenshots,
 * attached from the gallery or the camera through the attach sheet. ShotThumbnails and
 * ShotAttachSheet serve the ticket chat's reply as well.
 */
package ru.zendevia.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import ru.zendevia.app.data.SupportCategory
import ru.zendevia.app.support.MAX_SHOTS
import ru.zendevia.app.support.PendingShot
import ru.zendevia.app.support.SupportFormState

/**
 * Form of a new request. [onEmailChange] edits the guest's e-mail and [onCategoryChange] the
 * category; a logged-in user is answered in the app, so the e-mail field is not shown.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun SupportScreen(
    state: SupportFormState,
    isLoggedIn: Boolean,
    onEmailChange: (String) -> Unit,
    onCategoryChange: (SupportCategory) -> Unit,
    onMessageChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onBack: () -> Unit,
    onAddShots: (List<Uri>) -> Unit,
    onRemoveShot: (String) -> Unit,
    onShotLimit: () -> Unit,
) {
    // This flag is handed to ShotAttachSheet as the MutableState itself. The attach button opens
    // the sheet through it, and the sheet closes itself by writing false.
    val sheetOpen = remember { mutableStateOf(false) }
    // One flag drives both the trailing arrow and the menu. It is cleared on dismiss and on every
    // item pick.
    val categoryOpen = remember { mutableStateOf(false) }
    // The scope and sendButton are passed together to revealOnFocus on the message field.
    val scope = rememberCoroutineScope()
    // The keyboard covers the lower half: a focused message field scrolls the send button up.
    val sendButton = remember { BringIntoViewRequester() }
    // The order of the Column modifiers matters. imePadding comes before verticalScroll, so the
    // scroll viewport shrinks above the keyboard. The inner 16dp padding comes after the scroll,
    // so it scrolls along with the content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Написать в поддержку") },
                navigationIcon = { BackIconButton(onBack) },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The success card shows only while successMessage is non-null, and it sits above
            // every field.
            state.successMessage?.let { text ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Text(text, modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium)
                }
            }
            if (!isLoggedIn) {
                // KeyboardType.Email only picks the soft keyboard layout; nothing in this field
                // checks the address.
                OutlinedTextField(
                    value = state.email,
                    onValueChange = onEmailChange,
                    label = { Text("E-mail для ответа") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Tapping the anchor reports the new expanded value through onExpandedChange, which
            // stores it in categoryOpen.
            ExposedDropdownMenuBox(
                expanded = categoryOpen.value,
                onExpandedChange = { categoryOpen.value = it },
            ) {
                // The field is read-only and ignores typed changes, so the category changes only
                // through onCategoryChange. PrimaryNotEditable makes the field the anchor that
                // opens the menu without raising a keyboard.
                OutlinedTextField(
                    value = state.category.label,
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Тема") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = categoryOpen.value) },
                    modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
                )
                ExposedDropdownMenu(
                    expanded = categoryOpen.value,
                    onDismissRequest = { categoryOpen.value = false },
                ) {
                    // There is one item per SupportCategory entry, in declaration order. A pick
                    // closes the menu first and then reports the category.
                    SupportCategory.entries.forEach { category ->
                        DropdownMenuItem(
                            text = { Text(category.label) },
                            onClick = {
                                categoryOpen.value = false
                                onCategoryChange(category)
                            },
                        )
                    }
                }
            }
            // With minLines = 5, the field stays five lines tall even when the message is empty.
            OutlinedTextField(
                value = state.message,
                onValueChange = onMessageChange,
                label = { Text("Опишите проблему") },
                minLines = 5,
                modifier = Modifier.fillMaxWidth().revealOnFocus(sendButton, scope),
            )
            // An empty shot list emits nothing here, so spacedBy adds no extra gap between the
            // message and the attach button.
            ShotThumbnails(state.shots, onRemoveShot)
            // The limit is checked on tap. At MAX_SHOTS or more attached, onShotLimit is called
            // and the sheet stays closed.
            OutlinedButton(
                onClick = { if (state.shots.size >= MAX_SHOTS) onShotLimit() else sheetOpen.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Default.AttachFile, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                // The counter shows the attached count against the cap. For example, with two
                // shots attached it reads (2/MAX_SHOTS).
                Text("Прикрепить скриншот (${state.shots.size}/$MAX_SHOTS)")
            }
            // The error line shows only when state.error is non-null, just above the send button.
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The button is disabled while isLoading is true, so a request in flight cannot be
            // sent twice. The bringIntoViewRequester links it to sendButton.
            Button(
                onClick = onSubmit,
                enabled = !state.isLoading,
                modifier = Modifier.fillMaxWidth().bringIntoViewRequester(sendButton),
            ) {
                // During loading, a 20dp spinner replaces the label so that it fits the button's
                // height.
                if (state.isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text("Отправить")
                }
            }
        }
    }
    // The sheet is placed outside the Scaffold. It composes nothing until sheetOpen is true, apart
    // from its capture and denial dialogs.
    ShotAttachSheet(sheetOpen, onAddShots)
}

/** Прикреплённые скриншоты в ряд, у каждого — крестик «убрать». */
@Composable
internal fun ShotThumbnails(shots: List<PendingShot>, onRemoveShot: (String) -> Unit) {
    // Returning early means no row and no scroll state are created when nothing is attached.
    if (shots.isEmpty()) return
    // Horizontal scrolling keeps any number of thumbnails in a single row.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Removal reports shot.key rather than a position, so it names the shot itself whatever
        // the list order.
        shots.forEach { shot ->
            Box(Modifier.size(72.dp)) {
                // Crop fills the 72dp square and cuts off whatever falls outside it.
                Image(
                    bitmap = shot.preview,
                    contentDescription = "Скриншот",
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp)),
                )
                // A 24dp translucent black circle in the top-end corner keeps the white cross
                // visible over light screenshots.
                IconButton(
                    onClick = { onRemoveShot(shot.key) },
                    modifier = Modifier.align(Alignment.TopEnd).size(24.dp)
                        .background(Color.Black.copy(alpha = 0.5f), CircleShape),
                ) {
                    Icon(Icons.Default.Close, "Убрать скриншот", tint = Color.White, modifier = Modifier.size(16.dp))
                }
            }
        }
    }
}

/**
 * The attach sheet, opened by [sheetOpen]: the camera tile (live picture once camera access is
 * held) opens the capture view, asking for the permission first; the gallery tile opens the
 * picker. Pictures from either go to [onAddShots].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ShotAttachSheet(sheetOpen: MutableState<Boolean>, onAddShots: (List<Uri>) -> Unit) {
    val context = LocalContext.current
    // captureOpen and askedOnce are saveable, so they survive activity recreation, for example
    // across the system permission dialog. cameraDenied is plain remember and starts false again
    // after recreation.
    val captureOpen = rememberSaveable { mutableStateOf(false) }
    val askedOnce = rememberSaveable { mutableStateOf(false) }
    val cameraDenied = remember { mutableStateOf(false) }
    // Every permission answer marks askedOnce. A grant opens the capture view directly, and a
    // refusal raises the explanation dialog below.
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        askedOnce.value = true
        if (granted) captureOpen.value = true else cameraDenied.value = true
    }
    // Each pick is capped at MAX_SHOTS, whatever is already attached. An empty result, such as a
    // cancelled picker, is dropped.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(MAX_SHOTS)) { uris ->
        if (uris.isNotEmpty()) onAddShots(uris)
    }
    // The request limits the picker to images only.
    val pickFromGallery = { gallery.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }

    if (sheetOpen.value) {
        // Checked each time the sheet opens: access may have been granted in the settings since.
        val hasCamera = remember { mutableStateOf(context.cameraGranted()) }
        // skipPartiallyExpanded opens the sheet fully at once. A dismiss writes false to the
        // caller's sheetOpen.
        ModalBottomSheet(
            onDismissRequest = { sheetOpen.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The camera action receives the permission launcher and both flags, so it can
                // close the sheet and open the capture view or ask for access.
                AttachTile("Камера", AttachCameraAction(context, askCamera, sheetOpen, captureOpen)) {
                    // The camera tile's icon is built from hasCamera, which is read once each time
                    // the sheet opens.
                    with(AttachCameraIcon(hasCamera)) { Content() }
                }
                AttachTile("Галерея", AttachPickFromGalleryAction(pickFromGallery, sheetOpen)) {
                    Icon(Icons.Default.PhotoLibrary, contentDescription = null, tint = Color.White, modifier = Modifier.size(28.dp))
                }
            }
        }
    }
    // The capture view is outside the sheet's branch, so it stays up after the sheet has closed.
    if (captureOpen.value) {
        // A captured picture closes the view first and then goes to onAddShots as a one-element
        // list.
        CameraCapture(
            onClose = { captureOpen.value = false },
            onCaptured = { uri ->
                captureOpen.value = false
                onAddShots(listOf(uri))
            },
        )
    }
    // Pressing Allow clears the dialog before asking again. PermissionRequester is given askedOnce
    // along with the launcher.
    if (cameraDenied.value) {
        AlertDialog(
            onDismissRequest = { cameraDenied.value = false },
            title = { Text("Нет доступа к камере") },
            text = { Text("Разрешите приложению доступ к камере, чтобы сфотографировать проблему.") },
            confirmButton = {
                TextButton(onClick = {
                    cameraDenied.value = false
                    PermissionRequester(context, askCamera, askedOnce)()
                }) { Text("Разрешить") }
            },
            dismissButton = { TextButton(onClick = { cameraDenied.value = false }) { Text("Отмена") } },
        )
    }
}

/**
 * The whole column, tile and label together, is the click target. The icon content is centred in a
 * 96dp dark rounded square.
 */
@Composable
private fun AttachTile(label: String, onClick: () -> Unit, icon: @Composable BoxScope.() -> Unit) {
    Column(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier.size(96.dp).clip(RoundedCornerShape(12.dp)).background(Color.DarkGray),
            contentAlignment = Alignment.Center,
            content = icon,
        )
        Text(label, modifier = Modifier.padding(top = 4.dp), style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Full-screen camera: the live picture, the flash switch and the shutter. A taken picture is saved
 * upright and handed to [onCaptured]; the camera is released when the view closes.
 */
@Composable
private fun CameraCapture(onClose: () -> Unit, onCaptured: (Uri) -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // imageCapture stays null until binding succeeds, and the shutter is disabled while it is
    // null.
    val imageCapture = remember { mutableStateOf<ImageCapture?>(null) }
    val flashOn = remember { mutableStateOf(false) }
    val taking = remember { mutableStateOf(false) }
    // The same remembered PreviewView is returned by the AndroidView factory and used as the
    // preview's surface provider.
    val previewView = remember { PreviewView(context) }
    // The effect is keyed on lifecycleOwner, so a new owner disposes the old binding and binds
    // again.
    DisposableEffect(lifecycleOwner) {
        val providerFuture = ProcessCameraProvider.getInstance(context)
        // Bound on the main thread once the provider is ready, after the sheet's tile let go.
        providerFuture.addListener({
            val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
            // The flash mode is read from flashOn only at bind time. Later switches go through
            // ToggleFlashAction, which is given imageCapture.
            val capture = ImageCapture.Builder()
                .setFlashMode(if (flashOn.value) ImageCapture.FLASH_MODE_ON else ImageCapture.FLASH_MODE_OFF)
                .build()
            // A failure in get() or in binding is swallowed. imageCapture then stays null and the
            // shutter stays disabled.
            runCatching {
                val provider = providerFuture.get()
                // unbindAll clears use cases left on the process-wide provider before the preview
                // and capture are bound to this lifecycle.
                provider.unbindAll()
                provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, capture)
                // The capture is published only after bindToLifecycle has returned without
                // throwing.
                BindImageCapture(imageCapture)(capture)
            }
        }, ContextCompat.getMainExecutor(context))
        // The helper receives the effect scope and the provider future, and its result is the
        // effect's dispose handler.
        CaptureCameraDisposable(this, providerFuture)
    }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize())
            // SpaceBetween puts the close button at the start and the flash switch at the end.
            Row(
                modifier = Modifier.fillMaxWidth().padding(8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                IconButton(onClick = onClose) {
                    Icon(Icons.Default.Close, contentDescription = "Закрыть камеру", tint = Color.White)
                }
                IconButton(onClick = ToggleFlashAction(flashOn, imageCapture)) {
                    FlashToggleIcon(flashOn).Content()
                }
            }
            // The shutter accepts taps only when no picture is being taken and a capture is bound.
            // The semantics description names it, since the Box has no text.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(32.dp)
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(Color.White)
                    .clickable(
                        enabled = !taking.value && imageCapture.value != null,
                        onClick = TakePictureAction(context, imageCapture, taking, onCaptured),
                    )
                    .semantics { contentDescription = "Сделать снимок" },
                contentAlignment = Alignment.Center,
            ) {
                // A spinner fills the shutter while the picture is being taken.
                if (taking.value) CircularProgressIndicator(modifier = Modifier.size(32.dp))
            }
        }
    }
}
