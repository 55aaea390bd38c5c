/*
 * Stand-in for androidx.camera.view.PreviewView (CameraX is served in no version): a view that
 * shows, cropped to fill, the frame the bound Preview of the generated camera hands its surface
 * provider.
 */
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {

    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    init {
        addView(image, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    val surfaceProvider: Preview.SurfaceProvider = Preview.SurfaceProvider { request ->
        image.setImageBitmap(request.frame)
    }
}
