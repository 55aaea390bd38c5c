/*
 * Label for the subscribe button: it reads as renewal when isPremium is true and as a new
 * subscription otherwise.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.SubscribeButtonLabel(isPremium: Boolean) {
    Text(if (isPremium) "Продлить подписку" else "Оформить подписку")
}
