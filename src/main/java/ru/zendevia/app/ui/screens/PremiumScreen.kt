/*
 * Renders the subscription screen: a headline, an auto-renew switch and a cancel action for
 * premium users, one selectable row per subscription period with promo prices, a promo code block
 * and a subscribe button. All data arrives as parameters, and every user action leaves through a
 * callback. The only local state is the selected period, the cancel-dialog flag and the promo
 * block's expanded flag. The period rows price themselves with basePriceRub and discountedPrice,
 * using the per-period percent from PromoUiState. PromoCodeBlock reads the same PromoUiState to
 * choose between an applied-code summary, an input field and a collapsed button.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import ru.zendevia.app.account.PromoUiState

/**
 * Fixed list price in rubles, keyed by the period's apiValue string. Only "YEARLY" gets 1990; any
 * other value, including an unknown one, falls back to 333.
 */
private fun basePriceRub(apiValue: String): Int {
    return when (apiValue) {
        "YEARLY" -> 1990
        else -> 333
    }
}

/**
 * Applies a percent discount and rounds to the nearest ruble, with halves going up. Example: 1990
 * at 15% is 1990*85/100.0 = 1691.5, which rounds to 1692; 333 at 10% is 299.7, which rounds to
 * 300. A 0% discount returns the price unchanged.
 */
private fun discountedPrice(price: Int, percent: Int): Int {
    return Math.round(price * (100 - percent) / 100.0).toInt()
}

/**
 * Builds the site link for a period. "YEARLY" selects the year anchor and every other apiValue
 * selects the month anchor, the same fallback basePriceRub uses.
 */
internal fun planUrl(apiValue: String): String {
    val period = if (apiValue == "YEARLY") "year" else "month"
    return "https://vpn-service.example/#plan-$period"
}

/**
 * The opt-in is required because TopAppBar is an experimental Material 3 API. isPremium changes
 * the headline, shows the switch and the cancel button, and is passed to the button label.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PremiumScreen(
    isPremium: Boolean,
    autoRenew: Boolean,
    statusMessage: String?,
    promoState: PromoUiState,
    onPromoInputChange: (String) -> Unit,
    onApplyPromo: () -> Unit,
    onClearPromo: () -> Unit,
    onBack: () -> Unit,
    onSubscribeClicked: (String) -> Unit,
    onToggleAutoRenew: (Boolean) -> Unit,
    onCancelSubscription: () -> Unit,
    paidAddonSlots: Int = 0
) {
    // Held with remember rather than rememberSaveable, so the choice starts at MONTHLY again after
    // the activity is recreated, unlike the promo block's expanded flag. The holder itself, not
    // its value, is handed to the click handlers below.
    val selectedPeriod = remember { mutableStateOf(SubscriptionPeriod.MONTHLY) }
    // onCancelSubscription is reached only through this dialog's confirm button, never directly
    // from the screen button.
    var showCancelConfirm by remember { mutableStateOf(false) }
    val uriHandler = LocalUriHandler.current

    // Confirming closes the dialog first and then reports the cancellation. Tapping outside or
    // pressing the dismiss button only closes it.
    if (showCancelConfirm) {
        AlertDialog(
            onDismissRequest = { showCancelConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showCancelConfirm = false
                    onCancelSubscription()
                }) { Text("Отключить") }
            },
            dismissButton = {
                TextButton(onClick = { showCancelConfirm = false }) { Text("Оставить") }
            },
            title = { Text("Отключить подписку?") },
            text = {
                Text(
                    "Подписка будет активна до конца оплаченного периода, после чего вернётся бесплатный тариф " +
                        "(лимиты устройств Basic). При следующих списаниях (авто или рекуррент) система " +
                        "покажет ошибку — писать нам не нужно."
                )
            }
        )
    }

    // The scaffold padding is applied before verticalScroll so content starts below the top bar.
    // The 24 dp padding applied after it scrolls with the content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Выбор подписки") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Назад")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = if (isPremium) "Подписка активна" else "Откройте все преимущества",
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "Максимальная скорость на всех серверах, до 5 устройств, приоритетная поддержка и бонусы за приглашённых друзей.",
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Start,
                style = MaterialTheme.typography.bodyMedium
            )
            // align(Alignment.Start) overrides the column's centering for this link. Its click
            // handler receives the selected-period holder, not a copied value.
            Text(
                text = "Все преимущества на сайте →",
                modifier = Modifier
                    .align(Alignment.Start)
                    .clickable(onClick = OpenPlanUrl(uriHandler, selectedPeriod))
                    .padding(vertical = 6.dp),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
                textDecoration = TextDecoration.Underline
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The switch's checked state comes straight from autoRenew, so it moves only after the
            // caller passes a new value back.
            if (isPremium) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "Автопродление")
                    Switch(checked = autoRenew, onCheckedChange = onToggleAutoRenew)
                }
                Spacer(modifier = Modifier.height(16.dp))
            }
            // One row is drawn per period, in the order values() returns them. percent is the
            // promo discount for that period, or null when the applied code does not cover it.
            SubscriptionPeriod.values().forEach { period ->
                // К активному промокоду показываем его процент отдельно для
                // месячной и годовой цены (периоды скидываются независимо).
                val percent = if (period.apiValue == "YEARLY") {
                    promoState.yearlyPercent
                } else {
                    promoState.monthlyPercent
                }
                // The whole row is selectable, and the RadioButton has its own handler, so a tap
                // on either changes the selection. Both compare selectedPeriod.value to decide
                // which row is marked.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = selectedPeriod.value == period,
                            onClick = SelectPeriodFromRow(period, selectedPeriod)
                        )
                        .padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    RadioButton(
                        selected = selectedPeriod.value == period,
                        onClick = SelectPeriodFromRadio(period, selectedPeriod)
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Column {
                        Text(text = period.label, style = MaterialTheme.typography.bodyLarge)
                        period.note?.let { note ->
                            Text(text = note, style = MaterialTheme.typography.labelSmall)
                        }
                        // With no applied code, no price line is drawn. With one, a covered period
                        // shows the struck-out list price followed by the bold discounted price;
                        // for example, yearly at 15% reads 1990 ₽ then 1692 ₽. An uncovered period
                        // shows a notice instead.
                        if (promoState.appliedCode != null) {
                            if (percent != null) {
                                val base = basePriceRub(period.apiValue)
                                // The colour is read here because MaterialTheme is only readable
                                // from composable code, and the buildAnnotatedString lambda is not
                                // composable.
                                val strike = MaterialTheme.colorScheme.onSurfaceVariant
                                Text(
                                    text = buildAnnotatedString {
                                        // Зачёркиваем старую цену и сразу же
                                        // после неё показываем итоговую.
                                        withStyle(
                                            SpanStyle(
                                                color = strike,
                                                textDecoration = TextDecoration.LineThrough
                                            )
                                        ) { append("$base ₽") }
                                        append("  ")
                                        withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                                            append(
                                                "${discountedPrice(base, percent)} ₽ с промокодом"
                                            )
                                        }
                                    },
                                    style = MaterialTheme.typography.bodySmall
                                )
                            } else {
                                Text(
                                    text = "Промокод не действует на этот тариф",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // The block gets the same promoState as the price rows, so the prices above and the
            // block change together when the caller updates it.
            PromoCodeBlock(
                state = promoState,
                onInputChange = onPromoInputChange,
                onApply = onApplyPromo,
                onClear = onClearPromo
            )
            // A count of zero (the default) or a negative count hides the add-on notice.
            if (paidAddonSlots > 0) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "К оплате добавится продление доп. слотов ($paidAddonSlots шт.). Подробности — в Личном кабинете.",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.fillMaxWidth()
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            // The handler is built from the callback and the period holder, not from a captured
            // period.
            Button(
                onClick = SubscribeClickAction(onSubscribeClicked, selectedPeriod),
                modifier = Modifier.fillMaxWidth()
            ) {
                SubscribeButtonLabel(isPremium)
            }
            if (isPremium) {
                Spacer(modifier = Modifier.height(16.dp))
                // This only opens the confirmation dialog; cancellation happens there.
                TextButton(onClick = { showCancelConfirm = true }) {
                    Text("Отключить подписку")
                }
            }
            // A null statusMessage hides this line; any other value is shown as is.
            if (statusMessage != null) {
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = statusMessage,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * Блок ввода промокода. По умолчанию свёрнут в одну кнопку;
 * разворачивается в инлайн-поле.
 * Активный промокод показывается одной строчкой с кнопкой для снятия.
 */
@Composable
private fun PromoCodeBlock(
    state: PromoUiState,
    onInputChange: (String) -> Unit,
    onApply: () -> Unit,
    onClear: () -> Unit
) {
    // rememberSaveable keeps an open field open across recreation. The flag is local, and the
    // caller never sees it.
    var expanded by rememberSaveable(init = PromoCodeExpandedState)
    // Перед применением промокода скрываем клавиатуру.
    val keyboard = LocalSoftwareKeyboardController.current
    // The keyboard Done action and the Apply button share this, so both hide the keyboard before
    // onApply runs. It is keyed on keyboard and onApply, so a new controller or callback gives a
    // fresh lambda. A null controller only skips the hiding.
    val applyAndDismiss = remember(keyboard, onApply) {
        {
            keyboard?.hide()
            onApply()
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The three states are exclusive and checked in this order: an applied code wins even when
        // expanded is true, then the open field, then the collapsed button.
        if (state.appliedCode != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Any message in the state replaces the default confirmation text.
                Text(
                    text = state.message ?: "Промокод ${state.appliedCode} применён",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f)
                )
                // Resetting expanded makes the block fall back to the single button after the code
                // is removed, instead of reopening the field.
                TextButton(onClick = {
                    onClear()
                    expanded = false
                }) {
                    Text("Убрать")
                }
            }
        } else if (expanded) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The field is controlled: it shows state.input and forwards each edit, so its
                // text changes only when the caller updates the state. The field and the button
                // are both disabled while isChecking, which blocks a second apply during a check.
                OutlinedTextField(
                    value = state.input,
                    onValueChange = onInputChange,
                    label = { Text("Промокод") },
                    singleLine = true,
                    enabled = !state.isChecking,
                    keyboardOptions = KeyboardOptions(
                        capitalization = KeyboardCapitalization.Characters,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = { applyAndDismiss() }
                    ),
                    modifier = Modifier.weight(1f)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Button(
                    onClick = { applyAndDismiss() },
                    enabled = !state.isChecking
                ) {
                    // The spinner replaces the label while the check runs, so the button stays in
                    // place.
                    if (state.isChecking) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text("Применить")
                    }
                }
            }
            // Error text appears only in the expanded state, and only when isError is set and a
            // message exists.
            if (state.isError && state.message != null) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = state.message,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
            }
        } else {
            // Свёрнутое состояние: тап разворачивает инлайн-поле.
            TextButton(onClick = { expanded = true }) {
                Text("Ввести промокод")
            }
        }
    }
}
