/*
 * Immutable snapshot of the support form: the input fields, loading flag, error or success text
 * and pending screenshots; a change means building a new copy.
 */
package ru.zendevia.app.support

import ru.zendevia.app.data.SupportCategory

data class SupportFormState(
    val email: String = "",
    val category: SupportCategory = SupportCategory.CONNECTION_ISSUE,
    val message: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    val successMessage: String? = null,
    /** Прикреплённые скриншоты, не больше [MAX_SHOTS]. */
    val shots: List<PendingShot> = emptyList(),
)
