/*
 * Shown when the paid server is picked without Premium: what Premium gives, the plans, and log in
 * for those who already have it on their account.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Stateless: it draws a fixed page and hands each choice to its callback. Whether Premium is
 * missing is decided before this screen is shown, not here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PremiumGateScreen(
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onShowPricing: () -> Unit,
) {
    // The top bar's back arrow is the only way out besides the two buttons.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Платный сервер") },
                navigationIcon = { BackIconButton(onBack) },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.padding(padding).fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // contentDescription is null, so screen readers skip the icon; the heading below
            // carries the meaning.
            Icon(Icons.Default.Stars, contentDescription = null, tint = PremiumColor, modifier = Modifier.size(56.dp))
            // The heading and the text under it are fixed; the screen shows no plan names or
            // prices.
            Text("Нужен Premium", style = MaterialTheme.typography.titleLarge)
            Text(
                "Стабильный выделенный сервер на максимальной скорости доступен с подпиской Premium.",
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            // The plans are the filled, primary action; logging in is the outlined, secondary one.
            Button(onClick = onShowPricing, modifier = Modifier.fillMaxWidth()) { Text("Тарифы") }
            // This is meant for users who already have Premium on their account, so it goes to
            // onLogin rather than to a purchase.
            OutlinedButton(onClick = onLogin, modifier = Modifier.fillMaxWidth()) {
                Text("Уже есть Premium? Войти")
            }
        }
    }
}
