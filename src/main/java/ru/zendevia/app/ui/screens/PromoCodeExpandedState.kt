package ru.zendevia.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Initial value factory for the promo code block's expanded state.
internal object PromoCodeExpandedState : () -> MutableState<Boolean> {
    /**
     * Each call returns a fresh state, so the block always starts collapsed.
     */
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
