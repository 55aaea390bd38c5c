package ru.zendevia.app.account

import ru.zendevia.app.data.UserProfileResponse

// ─── Profile ─────────────────────────────────────────────────────────────────

sealed class ProfileUiState {
    object Loading : ProfileUiState()
    data class Loaded(val profile: UserProfileResponse) : ProfileUiState()
    /**
     * Holds only a message, so this state keeps no previously loaded profile.
     */
    data class Error(val message: String) : ProfileUiState()
}
