/*
 * Passes each picked support category straight to SupportViewModel.onCategoryChange without any
 * filtering.
 */
package ru.zendevia.app.ui

import ru.zendevia.app.data.SupportCategory
import ru.zendevia.app.support.SupportViewModel

internal class CategoryChangeHandler(
    private val viewModel: SupportViewModel,
) : (SupportCategory) -> Unit {
    override fun invoke(category: SupportCategory) = viewModel.onCategoryChange(category)
}
