/*
 * The device behind the androidx.camera stand-in (CameraX is served in no version; the camera is a
 * device): a camera that draws its frames. Each frame is a field of colour that moves on with every
 * frame, lit brighter by the flash or the torch, crossed by a white diagonal band. Captures come
 * from the sensor landscape (1280x960) with a rotation of 90 degrees, as a phone held upright gets
 * them; the preview shows the frame already upright.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.concurrent.futures.ResolvableFuture
import com.google.common.util.concurrent.ListenableFuture

internal class GeneratedCamera : Camera {

    var torchOn = false
        private set

    private var frames = 0

    override val cameraControl: CameraControl = object : CameraControl {
        override fun enableTorch(torch: Boolean): ListenableFuture<Void> {
            torchOn = torch
            return ResolvableFuture.create<Void>().apply { set(null) }
        }
    }

    /** Draws the next frame, [width] x [height]; [flash] lights it as the torch does. */
    fun nextFrame(width: Int, height: Int, flash: Boolean): Bitmap {
        val base = PALETTE[frames++ % PALETTE.size]
        val lit = flash || torchOn
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(if (lit) base or 0xFF404040.toInt() else base)
        val band = Paint().apply {
            color = 0xFFFFFFFF.toInt()
            strokeWidth = minOf(width, height) / 8f
        }
        canvas.drawLine(0f, height.toFloat(), width.toFloat(), 0f, band)
        return bitmap
    }

    companion object {
        const val SENSOR_WIDTH = 1280
        const val SENSOR_HEIGHT = 960
        const val SENSOR_ROTATION = 90

        private val PALETTE = intArrayOf(
            0xFF2E5E8C.toInt(), 0xFF3C8C5A.toInt(), 0xFF8C5A2E.toInt(), 0xFF6A3C8C.toInt(),
        )
    }
}
