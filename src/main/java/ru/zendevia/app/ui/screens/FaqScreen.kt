/*
 * Renders the frequently asked questions: a top app bar whose back icon calls onBack, then one card
 * per entry of faqItems, in list order, and a last item that leads to support. An entry with a link
 * shows it under the answer and hands its address to onOpenLink.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.zendevia.app.ui.OfferUrls

/**
 * Keeps no state: its content is the fixed faqItems list, and every action leaves through the
 * three callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FaqScreen(onBack: () -> Unit, onOpenLink: (String) -> Unit, onOpenContact: () -> Unit) {
    // The Scaffold padding keeps the list below the top bar. contentPadding then adds 16 dp around
    // the items, and spacedBy puts 10 dp between every card and before the support item.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Частые вопросы") }, navigationIcon = { BackIconButton(onBack) }) }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // No key is given, so rows are identified by position. That holds because faqItems is
            // a read-only list built once.
            items(faqItems) { item ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text(item.question, style = MaterialTheme.typography.titleSmall)
                        Text(item.answer, modifier = Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodySmall)
                        // Both link fields must be set. An entry with only a label or only an
                        // address shows no button. The check also lets linkUrl go to onOpenLink as
                        // a non-null String.
                        if (item.linkLabel != null && item.linkUrl != null) {
                            TextButton(onClick = { onOpenLink(item.linkUrl) }) { Text(item.linkLabel) }
                        }
                    }
                }
            }
            // A plain item without a Card, always placed after every entry. Its button calls
            // onOpenContact directly.
            item {
                Text("Не нашли ответ?", style = MaterialTheme.typography.bodyMedium)
                Button(onClick = onOpenContact, modifier = Modifier.padding(top = 8.dp).fillMaxWidth()) {
                    Text("Написать в поддержку")
                }
            }
        }
    }
}

/**
 * The list order is the display order. Arguments are positional: question, answer, then optionally
 * the link label and its address. Only the last two entries carry a link, and the referral one
 * takes its address from OfferUrls.
 */
private val faqItems = listOf(
    FaqItem(
        "Чем Premium отличается от бесплатного доступа?",
        "Бесплатный сервер работает на стандартной скорости. Premium — максимальная скорость, выборочный VPN " +
            "(российские сайты и нужные приложения работают без VPN), до 5 устройств на одну подписку и " +
            "приоритетная поддержка.",
    ),
    FaqItem(
        "Почему не удаётся подключиться?",
        "Проверьте, что интернет работает без VPN, а если сеть Wi-Fi просит войти через свою страницу — " +
            "сначала войдите в неё. Что мешает подключению, ZendeVia показывает на главном экране.",
    ),
    FaqItem(
        "Как подключить ещё одно устройство?",
        "Войдите на новом устройстве с той же почтой. Устройства подписки видны в разделе «Личный кабинет»: " +
            "там их можно переименовать, отвязать или докупить слот.",
    ),
    FaqItem(
        "Как отменить подписку?",
        "В разделе «Личный кабинет» можно отключить автопродление или отменить подписку.",
    ),
    FaqItem(
        "Как работает реферальная программа?",
        "Поделитесь своей ссылкой-приглашением из раздела «Рефералы»: за друзей, которые подключатся по ней, " +
            "начисляются дни Premium.",
        "Условия программы",
        OfferUrls.REFERRAL_POLICY,
    ),
    FaqItem(
        "Храните ли вы историю посещений?",
        "Нет. Мы не ведём журналов посещённых сайтов и не храним историю вашей активности.",
        "Политика конфиденциальности",
        "https://app-site.example/privacy/",
    ),
)
