/*
 * Closes the attach sheet, then runs the supplied gallery picker, in that order.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableState

internal class AttachPickFromGalleryAction(
    private val pickFromGallery: () -> Unit,
    private val sheetOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        sheetOpen.value = false
        pickFromGallery()
    }
}
