/*
 * An attachment of a ticket full-screen: pinch and pan (ShotViewerTransformGestures), double tap to
 * zoom (ShotViewerTapGestures), both drawn through ShotViewerGraphicsLayer, and the save button
 * (ShotSaveRow / ShotSaveClick) with the result under it (ShotSaveStatus).
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.zendevia.app.support.TicketImages

/** Просмотр вложения на весь экран с зумом и сохранением в галерею. */
@Composable
internal fun ShotViewer(attachmentId: String, onDismiss: () -> Unit) {
    // The context is captured once and used both by the image load and by the save action, so both
    // work against the same Activity context.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The state starts at null, so the spinner below shows until the load sets a value. Because
    // attachmentId is a key, a different id restarts the load.
    val image by produceState<ImageBitmap?>(null, attachmentId) {
        value = TicketImages.load(context, attachmentId, TicketImages.FULL_SIDE)
    }
    // These state objects are shared, not copied. Both gesture handlers write them and the
    // graphics layer reads them, so a pinch and a double tap drive the same scale and offset. The
    // values 1f and Offset.Zero are the unzoomed, unshifted start.
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // ShotSaveClick writes saving and saved. ShotSaveRow reads saving, and ShotSaveStatus shows
    // saved.
    val saving = remember { mutableStateOf(false) }
    val saved = remember { mutableStateOf(false) }
    // The result line appears only once a save was asked for.
    val asked = remember { mutableStateOf(false) }
    // With usePlatformDefaultWidth = false, the dialog may span the whole screen instead of the
    // platform's narrower dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The delegated image property is copied into a local value so that the null checks
            // below can smart-cast it.
            val bitmap = image
            if (bitmap == null) {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = Color.White)
            } else {
                // The gestures use pointerInput(Unit), so they are not restarted on recomposition.
                // They keep reading the same remembered state objects.
                Image(
                    bitmap, "Вложение",
                    Modifier.fillMaxSize()
                        .pointerInput(Unit) { shotViewerTapGestures(scale, offset) }
                        .pointerInput(Unit) { shotViewerTransformGestures(scale, offset) }
                        .graphicsLayer(ShotViewerGraphicsLayer(scale, offset)),
                    contentScale = ContentScale.Fit,
                )
            }
            // The close button sits outside the loaded branch, so the viewer can also be left
            // while the spinner is still showing.
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopStart).padding(8.dp)) {
                Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = Color.White)
            }
            // The save UI appears only after the image has loaded and only when
            // TicketImages.canSaveToGallery is true.
            if (bitmap != null && TicketImages.canSaveToGallery) {
                val save = ShotSaveClick(scope, saving, context, attachmentId, saved)
                Column(Modifier.align(Alignment.BottomCenter).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The result line stays hidden until the first press and again while a save
                    // runs. After that it shows the outcome held in saved.
                    if (asked.value && !saving.value) ShotSaveStatus(saved.value)
                    // asked is set before save() runs, so once saving turns false the status line
                    // has a result to show.
                    Surface(
                        onClick = { asked.value = true; save() },
                        shape = RoundedCornerShape(24.dp),
                        color = Color.White.copy(alpha = 0.2f),
                    ) { ShotSaveRow(saving) }
                }
            }
        }
    }
}
