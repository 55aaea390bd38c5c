/*
 * Lists three receipt states, declared as SENT, DELIVERED, then READ, which fixes their ordinal
 * order.
 */
package ru.zendevia.app.ui.screens

internal enum class Receipt { SENT, DELIVERED, READ }
