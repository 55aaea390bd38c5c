package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initial visibility state of the leave dialog on the excluded apps screen. */
@Suppress("FunctionName")
internal fun ExcludedAppsLeaveDialogInitializer(): MutableState<Boolean> = mutableStateOf(false)
