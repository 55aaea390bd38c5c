/*
 * Builds the scrollable content of a navigation drawer: a logo header, then a fixed-order list of
 * menu entries with a divider under each. The caller supplies the login state and one callback per
 * destination. The composable keeps no state of its own and only forwards taps through
 * clickableItem. isLoggedIn decides which entries appear: signed out shows eight entries, starting
 * with a login row; signed in shows eleven, adding tariffs, referrals, tickets and a closing
 * logout row. hasUnreadTickets matters only while the tickets row is shown.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Login
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Badge
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.zendevia.app.R

/**
 * Recomposes purely from its parameters, so flipping isLoggedIn in the caller swaps the entries at
 * once. The top login row and the bottom logout row both call onLoginOrLogout with no argument, so
 * the caller must tell the two apart from its own login state.
 */
@Composable
fun MenuDrawerContent(
    isLoggedIn: Boolean,
    isPremium: Boolean,
    onOpenSubscription: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenTariffs: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenSupport: () -> Unit,
    onOpenTickets: () -> Unit,
    onOpenReferral: () -> Unit,
    onOpenTerms: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    onOpenFaq: () -> Unit,
    onLoginOrLogout: () -> Unit,
    hasUnreadTickets: Boolean,
) {
    // Scrolls, so every entry stays reachable on a short screen.
    Column(modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The logo is decorative (null description), so accessibility services announce only
            // the brand text beside it. The clip rounds the 32 dp image to 8 dp corners.
            Image(
                painter = painterResource(id = R.drawable.logo),
                contentDescription = null,
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(8.dp))
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = "ZendeVia",
                style = MaterialTheme.typography.titleMedium,
            )
        }
        HorizontalDivider()

        // Shown only when signed out, as the first entry. Its counterpart at the end appears only
        // when signed in, so exactly one of the two is present for either value of isLoggedIn.
        if (!isLoggedIn) {
            ListItem(
                headlineContent = { Text("Войти") },
                leadingContent = { Icon(Icons.Default.Login, null) },
                modifier = Modifier.clickableItem(onLoginOrLogout)
            )
            HorizontalDivider()
        }

        // Both states call onOpenSubscription; only the label and icon change. Signed out shows a
        // star with "Выбрать Premium"; signed in shows an account icon with "Личный кабинет".
        ListItem(
            headlineContent = { Text(if (isLoggedIn) "Личный кабинет" else "Выбрать Premium") },
            leadingContent = { Icon(if (isLoggedIn) Icons.Default.AccountCircle else Icons.Default.Star, null) },
            modifier = Modifier.clickableItem(onOpenSubscription)
        )
        HorizontalDivider()

        // Each conditional block carries its own trailing dividers, so hiding a block leaves no
        // doubled line between its neighbours.
        if (isLoggedIn) {
            ListItem(
                headlineContent = { Text("Тарифы") },
                leadingContent = { Icon(Icons.Default.WorkspacePremium, null) },
                modifier = Modifier.clickableItem(onOpenTariffs)
            )
            HorizontalDivider()

            ListItem(
                headlineContent = { Text("Рефералы") },
                leadingContent = { Icon(Icons.Default.CardGiftcard, null) },
                modifier = Modifier.clickableItem(onOpenReferral)
            )
            HorizontalDivider()
        }

        // Icons pass null descriptions throughout because the headline text already names each
        // entry for screen readers.
        ListItem(
            headlineContent = { Text("Настройки подключения") },
            leadingContent = { Icon(Icons.Default.Settings, null) },
            modifier = Modifier.clickableItem(onOpenSettings)
        )
        HorizontalDivider()

        // Поддержка доступна всегда.
        ListItem(
            headlineContent = { Text("Связаться с поддержкой") },
            leadingContent = { Icon(Icons.Default.SupportAgent, null) },
            modifier = Modifier.clickableItem(onOpenSupport)
        )
        HorizontalDivider()

        if (isLoggedIn) {
            // The badge has no text, so the contentDescription set through semantics is what
            // accessibility services announce for it. With hasUnreadTickets false the trailing
            // slot is null and nothing is drawn there.
            ListItem(
                headlineContent = { Text("Мои обращения") },
                leadingContent = { Icon(Icons.AutoMirrored.Filled.Chat, null) },
                // A dot while support has answers the user has not read.
                trailingContent = if (hasUnreadTickets) {
                    { Badge(Modifier.semantics { contentDescription = "Есть новые ответы" }) }
                } else null,
                modifier = Modifier.clickableItem(onOpenTickets)
            )
            HorizontalDivider()
        }

        // From here down to the legal documents, the entries appear regardless of login state:
        // FAQ, about, privacy policy and terms.
        ListItem(
            headlineContent = { Text("FAQ") },
            leadingContent = { Icon(Icons.Default.QuestionAnswer, null) },
            modifier = Modifier.clickableItem(onOpenFaq)
        )
        HorizontalDivider()

        ListItem(
            headlineContent = { Text("О ZendeVia") },
            leadingContent = { Icon(Icons.Default.Info, null) },
            modifier = Modifier.clickableItem(onOpenAbout)
        )
        HorizontalDivider()

        ListItem(
            headlineContent = { Text("Политика конфиденциальности") },
            leadingContent = { Icon(Icons.Default.PrivacyTip, null) },
            modifier = Modifier.clickableItem(onOpenPrivacyPolicy)
        )
        HorizontalDivider()

        ListItem(
            headlineContent = { Text("Пользовательское соглашение") },
            leadingContent = { Icon(Icons.Default.Description, null) },
            modifier = Modifier.clickableItem(onOpenTerms)
        )
        HorizontalDivider()

        // Last entry when signed in, mirroring the login row at the top and sharing its callback.
        if (isLoggedIn) {
            ListItem(
                headlineContent = { Text("Выйти") },
                leadingContent = { Icon(Icons.AutoMirrored.Filled.Logout, null) },
                modifier = Modifier.clickableItem(onLoginOrLogout)
            )
            HorizontalDivider()
        }
    }
}

/**
 * Appends clickable after whatever the receiver already holds. At every call site the receiver is
 * the bare Modifier, so the result is the clickable alone, and the whole ListItem row becomes the
 * tap target.
 */
private fun Modifier.clickableItem(onClick: () -> Unit): Modifier =
    this.then(Modifier.clickable(onClick = onClick))

/**
 * Renders the same fixed text as the tariffs entry's headline.
 */
@Composable
private fun TariffsMenuLabel() = Text("Тарифы")
