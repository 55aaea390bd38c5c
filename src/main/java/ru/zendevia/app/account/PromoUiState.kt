package ru.zendevia.app.account

// ─── Promo ───────────────────────────────────────────────────────────────────

data class PromoUiState(
    val input: String = "",
    val isChecking: Boolean = false,
    val appliedCode: String? = null,
    val monthlyPercent: Int? = null,
    val yearlyPercent: Int? = null,
    val message: String? = null,
    val isError: Boolean = false,
)
