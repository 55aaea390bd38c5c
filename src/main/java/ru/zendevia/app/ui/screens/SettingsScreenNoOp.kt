/*
 * Provides a reusable function object whose invocation does nothing.
 */
package ru.zendevia.app.ui.screens

internal object SettingsScreenNoOp : () -> Unit { override fun invoke() {} }
