/*
 * Factory for the just-applied flag state, starting each new holder at false.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SettingsScreenJustAppliedState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
