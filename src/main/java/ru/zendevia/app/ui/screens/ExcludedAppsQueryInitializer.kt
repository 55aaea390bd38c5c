package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initial state for the search query on the excluded apps screen. */
@Suppress("FunctionName")
internal fun ExcludedAppsQueryInitializer(): MutableState<String> = mutableStateOf("")
