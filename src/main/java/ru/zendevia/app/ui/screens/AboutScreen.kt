/*
 * Renders a static privacy screen that describes the service's features. A Scaffold supplies a top
 * app bar whose back icon calls onBack, and its body is a LazyColumn with the intro paragraph
 * first, then one card per entry of aboutFeatures, in list order. Each card shows an icon beside a
 * description, and a last item links to the privacy policy. The screen holds no state, so every
 * recomposition draws the same content from the private constants below.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.LocationOff
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.WifiLock
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shown as the first LazyColumn item, above every feature card.
 */
private const val ABOUT_INTRO = "ZendeVia — VPN для тех, кто ценит приватность. Мы делаем сервис, которым пользуемся сами."

private const val PRIVACY_POLICY_URL = "https://app-site.example/privacy/"

/**
 * The opt-in is required because Material 3 marks TopAppBar as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(onBack: () -> Unit, onOpenLink: (String) -> Unit) {
    // The padding that the content lambda receives is applied to the LazyColumn, so the first item
    // starts below the top bar and is not drawn under it.
    Scaffold(
        topBar = { TopAppBar(
            title = { Text("Приватность") },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Назад") } }
        ) }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = {
                // Intro text followed by one card per feature
                item { Text(ABOUT_INTRO, style = MaterialTheme.typography.bodyMedium) }
                items(aboutFeatures) { (icon, text) ->
                    Card(modifier = Modifier.fillMaxWidth()) {
                        // Top alignment keeps the icon level with the first line of a long,
                        // wrapping description instead of centring it against the whole block.
                        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
                            // A null content description marks the icon as decorative, so screen
                            // readers announce only the text beside it. The 2 dp top padding lines
                            // the icon up with the text's first line.
                            Icon(icon, null, modifier = Modifier.padding(top = 2.dp))
                            Text(text, modifier = Modifier.padding(start = 12.dp), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // The full policy is a page of the site, opened through onOpenLink.
                item {
                    TextButton(onClick = { onOpenLink(PRIVACY_POLICY_URL) }) { Text("Политика конфиденциальности") }
                }
            }
        )
    }
}

/**
 * Cards appear in this list's order. The items block destructures each entry as (icon, text), so
 * its first component must be the ImageVector and its second the description String. Adding an
 * entry adds a card with no change to the screen code.
 */
private val aboutFeatures = listOf(
    AboutFeature(
        Icons.Default.WifiLock,
        "Защитите пароли, переписку и платёжные данные в общественном Wi-Fi — в кафе, на вокзале или в аэропорту: " +
            "весь трафик с вашего телефона идёт по зашифрованному каналу, и ни владелец сети, ни другие её пользователи " +
            "его не перехватят."
    ),
    AboutFeature(
        Icons.Default.VisibilityOff,
        "Провайдер и владельцы сетей не увидят, какие сайты вы открываете. А мы не ведём журналов посещённых сайтов " +
            "и не храним историю вашей активности."
    ),
    AboutFeature(
        Icons.Default.LocationOff,
        "Скройте свой фактический IP-адрес и местоположение: сайты видят адрес нашего сервера."
    ),
    AboutFeature(
        Icons.Default.VerifiedUser,
        "Честное подключение: если интернет пропал, ZendeVia сразу скажет об этом — никакого ложного «Подключено», " +
            "когда соединения на самом деле нет."
    ),
    AboutFeature(
        Icons.Default.Star,
        "Бесплатно — на стандартной скорости. Premium: максимальная скорость, выборочный VPN (российские сайты и нужные " +
            "приложения работают без VPN), до 5 устройств на одну подписку и приоритетная поддержка."
    )
)
