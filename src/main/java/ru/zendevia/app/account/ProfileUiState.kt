package ru.zendevia.app.account

import ru.zendevia.app.data.UserProfileResponse

// ─── Profile ─────────────────────────────────────────────────────────────────

sealed class ProfileUiState {
    object Loading : ProfileUiState()
    /** savedAt: время сохранения в AccountCache, когда профиль показан без сети (иначе null). */
    data class Loaded(val profile: UserProfileResponse, val savedAt: Long? = null) : ProfileUiState()
    /**
     * Holds only a message, so this state keeps no previously loaded profile.
     */
    data class Error(val message: String) : ProfileUiState()
}
