/*
 * Brings a chosen target into view when a field gains focus, by launching a delayed scroll
 * coroutine in the caller's scope from the focus callback.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * При фокусе поля — два раза прокручиваем к [target], каждый раз после паузы в 300 мс.
 */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.revealOnFocus(target: BringIntoViewRequester, scope: CoroutineScope): Modifier =
    onFocusChanged { state ->
        if (state.isFocused) {
            // Only focus gains start a coroutine; losing focus does nothing, and each gain
            // launches a separate one.
            scope.launch {
                delay(300)
                // bringIntoView suspends, so the second pause starts only after this request
                // finishes.
                target.bringIntoView()
                delay(300)
                target.bringIntoView()
            }
        }
    }
