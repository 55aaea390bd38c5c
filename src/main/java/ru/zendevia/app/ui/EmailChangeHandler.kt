/*
 * Forwards each edit of the support e-mail field to SupportViewModel.onEmailChange.
 */
package ru.zendevia.app.ui

import ru.zendevia.app.support.SupportViewModel

internal class EmailChangeHandler(
    private val viewModel: SupportViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.onEmailChange(value)
}
