/*
 * The referral programme: the user's code and invite link (shared through the system sheet), the
 * bonus and hold days, the friends' stats, the programme's terms, and the trial that an invited
 * user activates. onRefresh reloads the data; the devices link opens the account's devices.
 */
package ru.zendevia.app.ui.screens

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.zendevia.app.account.AccountCache
import ru.zendevia.app.account.ReferralUiState
import ru.zendevia.app.data.ReferralStatsDto

/**
 * state chooses one of three bodies: a spinner, an error with retry, or the loaded page. The
 * trial's progress flag and message are passed apart from state, so they survive a reload of the
 * referral data.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReferralScreen(
    state: ReferralUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onGoToDevices: () -> Unit,
    onOpenReferralPolicy: () -> Unit,
    trialActivating: Boolean,
    trialMessage: String?,
    trialMessageIsError: Boolean,
    onActivateTrial: () -> Unit,
) {
    // This context is used only to start the share chooser.
    val context = LocalContext.current
    // The refresh action sits in the top bar, so it can be pressed in every state, Loading
    // included.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Пригласить друзей") },
                navigationIcon = { BackIconButton(onBack) },
                actions = {
                    IconButton(onClick = onRefresh) { Icon(Icons.Default.Refresh, contentDescription = "Обновить") }
                },
            )
        },
    ) { padding ->
        when (state) {
            is ReferralUiState.Loading -> Box(
                Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }

            is ReferralUiState.Error -> Box(
                Modifier.fillMaxSize().padding(padding).padding(24.dp), contentAlignment = Alignment.Center,
            ) {
                // Retry calls the same onRefresh as the top-bar action.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(12.dp))
                    OutlinedButton(onClick = onRefresh) { Text("Повторить") }
                }
            }

            is ReferralUiState.Loaded -> {
                val info = state.info
                Column(
                    modifier = Modifier.padding(padding).fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // A non-null savedAt marks data shown from the cache; the time is formatted by
                    // AccountCache.savedAtLabel. Everything below still renders from that cached
                    // info.
                    state.savedAt?.let { savedAt ->
                        Text(
                            "Нет связи с сервером. Данные сохранены ${AccountCache.savedAtLabel(savedAt)}",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                    // bonusDays and holdDays are inserted as given, so a 0 would read as "0 дн.".
                    Text(
                        "За каждого друга, оплатившего подписку, — ${info.bonusDays} дн. Premium. " +
                            "Бонус начисляется через ${info.holdDays} дн. после оплаты.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(16.dp))
                    // info.error is shown inline, and the rest of the loaded page still renders
                    // below it.
                    info.error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(8.dp))
                    }
                    // A null code hides both its title and its value.
                    info.code?.let { code ->
                        Text("Ваш код", style = MaterialTheme.typography.titleSmall)
                        // SelectionContainer lets the user long-press to copy the code; the link
                        // below works the same way.
                        SelectionContainer { Text(code, style = MaterialTheme.typography.headlineSmall) }
                    }
                    // A null link hides the link, its spacers and the share button together.
                    info.link?.let { link ->
                        Spacer(Modifier.height(8.dp))
                        SelectionContainer { Text(link, style = MaterialTheme.typography.bodyMedium) }
                        Spacer(Modifier.height(8.dp))
                        // It sends the link alone as plain text through ACTION_SEND; wrapping it
                        // in createChooser shows the system sheet with the given title every time.
                        Button(
                            onClick = {
                                val send = Intent(Intent.ACTION_SEND)
                                    .setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, link)
                                context.startActivity(Intent.createChooser(send, "Пригласить друга"))
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Поделиться ссылкой") }
                    }
                    Spacer(Modifier.height(16.dp))
                    HorizontalDivider()
                    Spacer(Modifier.height(16.dp))
                    // Null stats become a default ReferralStatsDto, so the friends section always
                    // appears, with the defaults of that class.
                    ReferralStats(info.stats ?: ReferralStatsDto())
                    TextButton(onClick = onOpenReferralPolicy) { Text("Условия реферальной программы") }
                    // The trial is for an invited user who has had neither a trial nor a payment; its
                    // message stays after activation has made the user no longer eligible.
                    if (info.eligible || trialMessage != null) {
                        HorizontalDivider()
                        Spacer(Modifier.height(16.dp))
                        Text("Пробный период для приглашённых", style = MaterialTheme.typography.titleSmall)
                        Spacer(Modifier.height(8.dp))
                        // The button is disabled while activating, which keeps a second tap from
                        // starting another activation.
                        Button(
                            onClick = onActivateTrial,
                            enabled = !trialActivating,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            if (trialActivating) {
                                // The spinner replaces the label inside the disabled button.
                                CircularProgressIndicator(strokeWidth = 2.dp)
                            } else {
                                Text("Активировать пробный период")
                            }
                        }
                        trialMessage?.let {
                            Spacer(Modifier.height(8.dp))
                            // The same text slot shows success or failure; trialMessageIsError
                            // only chooses between the error and the primary colour.
                            Text(
                                it,
                                color = if (trialMessageIsError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    // The devices link comes last and is shown in every loaded state, whatever the
                    // trial block shows.
                    TextButton(onClick = onGoToDevices) { Text("Мои устройства") }
                }
            }
        }
    }
}

/**
 * Six label–number rows in a fixed order, with the label on the left and the number pushed to the
 * right by SpaceBetween.
 */
@Composable
private fun ReferralStats(stats: ReferralStatsDto) {
    Text("Ваши друзья", style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(8.dp))
    listOf(
        "Зарегистрировались" to stats.registered,
        "На удержании" to stats.onHold,
        "Ждут вас" to stats.waitingForYou,
        "Бонус начислен" to stats.credited,
        "Отклонено" to stats.rejected,
        "Всего бонусных дней" to stats.bonusDaysTotal,
    ).forEach { (label, count) ->
        // One node per row, so a screen reader reads the label with its number.
        Row(Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}, horizontalArrangement = Arrangement.SpaceBetween) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            // The string template prints each count through its toString.
            Text("$count", style = MaterialTheme.typography.bodyMedium)
        }
    }
}
