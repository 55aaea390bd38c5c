/*
 * Renders a stateless server picker: a top bar with a back button above two tappable list rows,
 * one for the free tier and one for the paid tier. The caller supplies the current tier and three
 * callbacks. Tapping a row only invokes its callback, so the check mark moves only after the
 * caller passes a new selectedTier back in on recomposition.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.zendevia.app.vpn.ServerTier

/**
 * The two row callbacks are separate: the free row reports a selection directly, while the paid
 * row reports a tap, leaving what follows to the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServerChoiceScreen(
    selectedTier: ServerTier,
    onBack: () -> Unit,
    onSelectFree: () -> Unit,
    onTapPremium: () -> Unit,
) {
    // The Scaffold's content padding is applied to the column so the rows start below the top bar
    // rather than underneath it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Сервер") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The back icon carries a spoken label, unlike the decorative row icons,
                        // whose meaning comes from their headline text.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Бесплатный сервер
            ListItem(
                modifier = Modifier.clickable(onClick = onSelectFree),
                headlineContent = { Text("Бесплатный") },
                supportingContent = { Text("VLESS Reality — обходит ограничения") },
                leadingContent = {
                    Icon(Icons.Default.Bolt, contentDescription = null, tint = FreeColor)
                },
                trailingContent = {
                    if (selectedTier == ServerTier.FREE) {
                        // If selectedTier matched neither FREE nor PREMIUM, neither row would show
                        // a check.
                        Icon(Icons.Default.Check, contentDescription = "Выбрано")
                    }
                },
            )
            HorizontalDivider()
            // Платный сервер
            ListItem(
                modifier = Modifier.clickable(onClick = onTapPremium),
                headlineContent = { Text("Платный") },
                supportingContent = { Text("Стабильный выделенный сервер") },
                leadingContent = {
                    Icon(Icons.Default.Stars, contentDescription = null, tint = PremiumColor)
                },
                trailingContent = {
                    if (selectedTier == ServerTier.PREMIUM) {
                        // Same equality test as the free row, here against PREMIUM.
                        Icon(Icons.Default.Check, contentDescription = "Выбрано")
                    }
                },
            )
        }
    }
}
