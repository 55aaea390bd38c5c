package ru.zendevia.app.account

import ru.zendevia.app.data.ReferralInfoResponse

// ─── Referral ────────────────────────────────────────────────────────────────

sealed class ReferralUiState {
    /**
     * One shared instance with no data, so all Loading values compare equal.
     */
    object Loading : ReferralUiState()
    data class Loaded(val info: ReferralInfoResponse) : ReferralUiState()
    data class Error(val message: String) : ReferralUiState()
}
