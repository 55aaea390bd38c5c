/*
 * Asks for camera access. On the first request, or while the system still offers a rationale, it
 * launches the runtime permission dialog. Once askedOnce is set and context.shouldShowRationale()
 * is false, it opens this app's system settings page instead.
 */
package ru.zendevia.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class PermissionRequester(
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val askedOnce: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // Permission was already denied without a rationale: only the app settings can grant it now.
        if (askedOnce.value && !context.shouldShowRationale()) {
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is not an Activity,
            // and the package URI points the settings screen at this app.
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } else launcher.launch(Manifest.permission.CAMERA)
    }
}
