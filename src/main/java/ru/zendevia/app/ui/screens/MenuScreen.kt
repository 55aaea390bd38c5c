/*
 * Renders the app's menu as a full-width column of tappable list rows under a top bar with a back
 * button. Each row passes its tap to one of the caller's callbacks through the private
 * clickableItem modifier. The two flags decide which rows appear and how the subscription row is
 * labelled: login comes first only when signed out, and tickets and logout appear only when signed
 * in. The screen keeps no state, so the caller must pass new flag values to redraw it after a
 * login, logout or purchase.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Performs no navigation itself; every callback is attached to a row or button as given, and
 * nothing runs until the user taps.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MenuScreen(
    isLoggedIn: Boolean,
    isPremium: Boolean,
    onBack: () -> Unit,
    onOpenSubscription: () -> Unit,
    onOpenSupport: () -> Unit,
    onOpenTickets: () -> Unit,
    onOpenFaq: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    onOpenTerms: () -> Unit,
    onLoginOrLogout: () -> Unit,
) {
    // The Scaffold's inner padding goes on the Column so the first row starts below the top bar
    // rather than under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The title slot is empty, so this content description is the bar's only
                        // accessible label.
                        Icon(Icons.Default.ArrowBack, "Назад")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxWidth(),
        ) {
            // Вход - для незарегистрированных в начале меню
            if (!isLoggedIn) {
                // Shares onLoginOrLogout with the logout row. The two rows have opposite guards,
                // so exactly one of them is shown, and the callback must check the current session
                // to decide whether to sign in or out.
                ListItem(
                    headlineContent = { },
                    leadingContent = { Icon(Icons.AutoMirrored.Filled.Login, "Вход") },
                    modifier = Modifier.clickableItem(onLoginOrLogout),
                )
                // Each conditional row keeps its divider inside the same if, so a hidden row
                // leaves no extra separator.
                HorizontalDivider()
            }

            // Управление подпиской
            ListItem(
                headlineContent = {
                    Text(
                        text = if (isPremium) "Управление подпиской" else "Выбрать Premium",
                    )
                },
                leadingContent = { Icon(Icons.Default.Star, "Подписка") },
                modifier = Modifier.clickableItem(onOpenSubscription),
            )
            // Only this row sets headline text: "Выбрать Premium" when isPremium is false,
            // "Управление подпиской" when it is true.
            HorizontalDivider()

            // Обратная связь
            ListItem(
                headlineContent = { },
                leadingContent = { Icon(Icons.Default.Info, "Связаться с поддержкой") },
                modifier = Modifier.clickableItem(onOpenSupport),
            )
            HorizontalDivider()

            // Тикеты - только для зарегистрированных
            if (isLoggedIn) {
                // Worked count: signed out gives six rows (login, subscription, support, FAQ,
                // privacy, terms); signed in gives seven (subscription, support, tickets, FAQ,
                // privacy, terms, logout).
                ListItem(
                    headlineContent = { },
                    leadingContent = { Icon(Icons.AutoMirrored.Filled.Message, "Обратная связь") },
                    modifier = Modifier.clickableItem(onOpenTickets),
                )
                HorizontalDivider()
            }

            // FAQ
            ListItem(
                headlineContent = { },
                leadingContent = { Icon(Icons.Default.Help, "FAQ") },
                modifier = Modifier.clickableItem(onOpenFaq),
            )
            HorizontalDivider()

            // Privacy Policy
            ListItem(
                headlineContent = { },
                leadingContent = { Icon(Icons.Default.PrivacyTip, "Privacy Policy") },
                modifier = Modifier.clickableItem(onOpenPrivacyPolicy),
            )
            HorizontalDivider()

            // Terms of Service
            ListItem(
                headlineContent = { },
                leadingContent = { Icon(Icons.Default.Description, "Terms of Service") },
                modifier = Modifier.clickableItem(onOpenTerms),
            )
            HorizontalDivider()

            // Выход - для зарегистрированных в конце меню
            if (isLoggedIn) {
                // Placed last, so for a signed-in user the sign-out action always comes after
                // every other row.
                ListItem(
                    headlineContent = { },
                    leadingContent = { Icon(Icons.AutoMirrored.Filled.Logout, "Выход") },
                    modifier = Modifier.clickableItem(onLoginOrLogout),
                )
                HorizontalDivider()
            }
        }
    }
}

// Extension function для кликабельных элементов
private fun Modifier.clickableItem(onClick: () -> Unit): Modifier =
    this.then(
        androidx.compose.ui.Modifier.clickable(onClick = onClick),
    )
