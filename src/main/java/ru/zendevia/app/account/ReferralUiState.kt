package ru.zendevia.app.account

import ru.zendevia.app.data.ReferralInfoResponse

// ─── Referral ────────────────────────────────────────────────────────────────

sealed class ReferralUiState {
    /**
     * One shared instance with no data, so all Loading values compare equal.
     */
    object Loading : ReferralUiState()
    /** savedAt: время сохранения в AccountCache, когда данные показаны без сети (иначе null). */
    data class Loaded(val info: ReferralInfoResponse, val savedAt: Long? = null) : ReferralUiState()
    data class Error(val message: String) : ReferralUiState()
}
