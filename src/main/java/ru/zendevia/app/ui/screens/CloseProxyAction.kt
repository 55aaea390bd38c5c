/*
 * Wraps closing an ImageProxy as a no-argument callback, so a frame can be released later.
 */
package ru.zendevia.app.ui.screens

import androidx.camera.core.ImageProxy

internal class CloseProxyAction(
    private val proxy: ImageProxy,
) : () -> Unit {

    override fun invoke() {
        proxy.close()
    }
}
