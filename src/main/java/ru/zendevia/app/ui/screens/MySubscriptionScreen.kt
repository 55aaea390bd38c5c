/*
 * Renders the subscription screen from a ProfileUiState: a spinner while loading, a message with a
 * retry button on error, or the full plan, payment, device, gift and account sections once loaded.
 * Every action leaves through a callback. The screen keeps only dialog flags, text-field contents
 * and one pending slot id. Each dialog is opened by setting a local flag or nullable id and closed
 * by clearing it, and all dialogs are composed before the Scaffold. Removing an occupied add-on
 * slot takes two steps: the device is removed first, and an effect cancels the slot once a later
 * profile state shows it free.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.zendevia.app.account.AccountCache
import ru.zendevia.app.account.DeleteAccountState
import ru.zendevia.app.account.GiftUiState
import ru.zendevia.app.account.ProfileUiState
import ru.zendevia.app.data.UnbindStatusResponse

/**
 * Used only for the label of an empty slot that was granted by an administrator.
 */
private val CorporateBlue = Color(0xFF1B4E8F)
/**
 * Marks paid add-on slots: device names on such slots, their caption, the empty-slot label for
 * purchased slots, and the renew and cancel buttons in those rows.
 */
private val GoldAccent = Color(0xFFF2A900)

/**
 * Accepts only the exact UTC shape with milliseconds and a literal Z. Any other input (no
 * milliseconds, a numeric offset, null) yields null, which hides the "valid until" line and the
 * date in the slot note.
 */
private fun formatUtcIsoDate(isoString: String?): String? {
    // Returns before any formatter is built, so a missing timestamp costs nothing and is never
    // treated as an error.
    if (isoString == null) return null
    return try {
        // New formatter instances are built on each call rather than shared, so no formatter state
        // is carried between calls or compositions.
        val input = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
        // The Z is quoted as a literal, so without this line the timestamp would be read in the
        // device zone and shift by its offset.
        input.timeZone = java.util.TimeZone.getTimeZone("UTC")
        // DateFormat.parse(String) reads from the start of the text and need not consume all of
        // it, so characters after the literal Z are ignored. A text that does not match throws
        // instead, and the catch below turns that into null.
        val date = input.parse(isoString) ?: return null
        // This formatter keeps the default device time zone, so an instant near UTC midnight can
        // show the neighbouring calendar day. The Russian locale gives Russian month names.
        java.text.SimpleDateFormat("d MMMM yyyy", java.util.Locale("ru")).format(date)
    } catch (_: Exception) { null }
}

/**
 * Stateless screen. Everything it shows comes from the parameters, and every user action is
 * reported through a callback. The opt-in is needed for the experimental Material 3 TopAppBar. The
 * caller has to feed a new state back after each callback, because nothing on screen changes on
 * its own: the auto-renew switch, the device list and the dialogs for gifts and deletion all
 * follow the values passed in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MySubscriptionScreen(
    state: ProfileUiState,
    statusMessage: String?,
    purchasesEnabled: Boolean,
    onBack: () -> Unit,
    onSubscribeClicked: (currentTier: String) -> Unit,
    onToggleAutoRenew: (enable: Boolean) -> Unit,
    onCancelSubscription: () -> Unit,
    onPurchaseAddonSlot: () -> Unit,
    onRemoveDevice: (deviceId: String) -> Unit,
    onCancelSlot: (slotId: String) -> Unit,
    onRenewSlot: (slotId: String) -> Unit,
    giftState: GiftUiState,
    onSendGift: (email: String) -> Unit,
    onRefresh: () -> Unit,
    pendingGift: String?,
    onPendingGiftConsumed: () -> Unit,
    unbindStatus: UnbindStatusResponse?,
    onUnbindPeer: (trialIn: Int, peerEmail: String) -> Unit,
    onOpenSupport: () -> Unit,
    statusIsError: Boolean,
    onDeleteAccount: () -> Unit,
    deleteState: DeleteAccountState,
    onResetDelete: () -> Unit,
    onUnbindDevice: (deviceId: String) -> Unit,
    onClearStatus: () -> Unit,
    onOpenPremium: () -> Unit,
    onConfirmDeleteAccount: (code: String) -> Unit,
    onRenameDevice: (deviceId: String, name: String) -> Unit,
    cancelPreview: suspend () -> String,
    onResetGift: () -> Unit,
    onActivateGift: (code: String) -> Unit,
    onRenew: (period: String) -> Unit,
    onRetry: () -> Unit,
) {
    // Plain remember keeps these flags across recomposition but not across a configuration change,
    // so an open dialog closes on rotation.
    val showCancelConfirm = remember { mutableStateOf(false) }
    // A non-null value opens the slot deletion dialog for that slot id, and setting it back to
    // null closes the dialog.
    var confirmDeleteSlotId by remember { mutableStateOf<String?>(null) }
    // Chooses only the dialog wording. Every button that sets the slot id also sets this flag, so
    // the two stay paired.
    var confirmDeleteSlotOccupied by remember { mutableStateOf(false) }

    // Slot whose device removal has been requested and which still has to be cancelled. It stays
    // set across profile reloads until the effect below resolves it.
    var slotToCancelWhenFree by remember { mutableStateOf<String?>(null) }
    // Keyed on both values, so the effect runs again each time a new state arrives and each time a
    // slot is queued. Trace: an occupied slot is queued, and the first run still sees its
    // deviceId, so it does nothing. A later state shows deviceId null, so the pending id is
    // cleared and onCancelSlot is called once.
    LaunchedEffect(state, slotToCancelWhenFree) {
        // With nothing queued, a new profile state causes no work.
        val slotId = slotToCancelWhenFree ?: return@LaunchedEffect
        val slot = (state as? ProfileUiState.Loaded)?.profile?.addonSlots?.firstOrNull { it.id == slotId }
        // A null slot covers two cases: the slot is not in the profile, or the state is not
        // Loaded. Either way the pending id is cleared. The cancel call is made only when the slot
        // is present and free.
        if (slot?.deviceId == null) {
            slotToCancelWhenFree = null
            // The pending id is cleared before the call. When the key change restarts the effect,
            // it returns at the first line, so the slot is never cancelled twice.
            if (slot != null) onCancelSlot(slotId)
        }
    }
    // The device being renamed and the one asked to be unbound (their dialogs below).
    var renameDeviceId by remember { mutableStateOf<String?>(null) }
    var unbindDeviceId by remember { mutableStateOf<String?>(null) }
    // The status belongs to this screen: it is cleared when the screen leaves.
    DisposableEffect(Unit) { onDispose { onClearStatus() } }

    // Диалог подтверждения отмены подписки
    if (showCancelConfirm.value) {
        // Что будет потеряно: сервер считает это, пока диалог открыт.
        val preview by produceState<String?>(null) { value = cancelPreview() }
        // The preview stays null and the placeholder shows until cancelPreview returns.
        // produceState belongs to this branch, so closing the dialog cancels an unfinished
        // request, and reopening it asks the server again.
        AlertDialog(
            onDismissRequest = DismissCancelConfirm(showCancelConfirm),
            title = { Text("Отменить подписку?") },
            text = { Text(preview ?: "Считаем, что изменится…") },
            confirmButton = {
                TextButton(onClick = CancelConfirmDismissAndCancel(onCancelSubscription, showCancelConfirm)) {
                    Text("Отменить подписку")
                }
            },
            dismissButton = {
                TextButton(onClick = DismissCancelConfirm(showCancelConfirm)) { Text("Назад") }
            },
        )
    }
    // Диалог удаления/отключения слота
    confirmDeleteSlotId?.let { slotId ->
        AlertDialog(
            onDismissRequest = { confirmDeleteSlotId = null },
            title = { Text(if (confirmDeleteSlotOccupied) "Отвязать устройство и удалить слот?" else "Удалить слот?") },
            text = { Text(if (confirmDeleteSlotOccupied) "Сначала нужно отвязать устройство от слота. Выполнить сейчас?" else "Вы уверены, что хотите удалить слот?") },
            confirmButton = {
                TextButton(onClick = {
                    // An occupied slot is freed first: its device is unbound, and the slot goes
                    // once the reloaded profile shows it empty (the effect below).
                    val deviceId = (state as? ProfileUiState.Loaded)?.profile?.addonSlots
                        ?.firstOrNull { it.id == slotId }?.deviceId
                    if (confirmDeleteSlotOccupied && deviceId != null) {
                        // The device id is read from the current state at click time, not from
                        // when the dialog opened. A slot freed in the meantime therefore falls
                        // through to a direct cancel, even though the flag still says occupied.
                        onRemoveDevice(deviceId)
                        // Queued only after the removal request, so the effect above cancels the
                        // slot once a reloaded profile shows it without a device.
                        slotToCancelWhenFree = slotId
                    } else {
                        // Also reached when the dialog was opened as occupied but the current
                        // profile shows no device, or when the state is no longer Loaded.
                        onCancelSlot(slotId)
                    }
                    confirmDeleteSlotId = null
                }) {
                    // Every path through the confirm handler clears the dialog id, whichever
                    // branch ran.
                    Text("Удалить")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDeleteSlotId = null }) { Text("Назад") }
            },
        )
    }
    // The rename dialog leaves composition when the id is cleared, so its text field starts empty
    // on each new opening.
    renameDeviceId?.let { deviceId ->
        RenameDeviceDialog(
            onRename = { name -> onRenameDevice(deviceId, name); renameDeviceId = null },
            onDismiss = { renameDeviceId = null },
        )
    }
    // The cooldown falls back to 30 days when unbindStatus is null, the same fallback
    // UnbindPeerSection uses. This keeps this dialog and that section showing the same number.
    unbindDeviceId?.let { deviceId ->
        AlertDialog(
            onDismissRequest = { unbindDeviceId = null },
            title = { Text("Отвязать устройство?") },
            text = {
                Text(
                    "Самостоятельно отвязать устройство можно раз в ${unbindStatus?.cooldownDays ?: 30} дн. " +
                        "На нём снова понадобится вход в аккаунт."
                )
            },
            confirmButton = {
                TextButton(onClick = { onUnbindDevice(deviceId); unbindDeviceId = null }) { Text("Отвязать") }
            },
            dismissButton = {
                TextButton(onClick = { unbindDeviceId = null }) { Text("Назад") }
            },
        )
    }
    // Composed on every pass. It draws nothing while deleteState is Idle, so onDeleteAccount below
    // only has to move that state. The e-mail is null unless the profile is loaded, and the dialog
    // then falls back to generic wording.
    DeleteAccountDialog(
        deleteState = deleteState,
        email = (state as? ProfileUiState.Loaded)?.profile?.email,
        onConfirm = onConfirmDeleteAccount,
        onReset = onResetDelete,
        onDeleted = { onResetDelete(); onBack() },
    )
    // The result dialog stays up for as long as giftState is Done. Both closing it and pressing OK
    // only call onResetGift.
    if (giftState is GiftUiState.Done) {
        AlertDialog(
            onDismissRequest = onResetGift,
            title = { Text(if (giftState.success) "Готово" else "Не получилось") },
            text = { Text(giftState.message) },
            confirmButton = { TextButton(onClick = onResetGift) { Text("OK") } },
        )
    }
    // Only the content area depends on the profile state. The top bar with back and refresh is
    // shown in all three states.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Моя подписка") },
                navigationIcon = { BackIconButton(onBack) },
                actions = {
                    IconButton(onClick = onRefresh) { Icon(Icons.Default.Refresh, contentDescription = "Обновить") }
                },
            )
        },
    ) { pad ->
        when (state) {
            is ProfileUiState.Loading -> Box(
                Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }

            is ProfileUiState.Error -> Box(
                Modifier.fillMaxSize().padding(pad).padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The retry button calls onRetry, not the onRefresh used by the top bar. The two
                // stay separate callbacks.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(state.message, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(12.dp))
                    OutlinedButton(onClick = onRetry) { Text("Повторить") }
                }
            }

            is ProfileUiState.Loaded -> {
                // Every Loaded-branch section below reads this single profile snapshot, so within
                // one composition they cannot disagree.
                val p = state.profile
                // Exact string match. Any other tier value, including different casing, is shown
                // as the free plan.
                val isPremium = p.tier == "PREMIUM"
                // Parsed once here and reused by both the "valid until" line and the note under
                // the slot purchase button.
                val nextPaymentDate = formatUtcIsoDate(p.subscriptionEnd)
                Column(
                    modifier = Modifier.padding(pad).fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Shown from AccountCache while the server cannot be reached.
                    state.savedAt?.let { savedAt ->
                        Text(
                            "Нет связи с сервером. Данные сохранены ${AccountCache.savedAtLabel(savedAt)}",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                    // Only the exact value YEARLY gives the yearly title. Any other period, null
                    // included, is shown as monthly, the same rule the prices below follow.
                    Text(
                        if (isPremium)
                            if (p.subscriptionPeriod == "YEARLY") "Тариф: «Премиум · на год»"
                            else "Тариф: «Премиум · на месяц»"
                        else "Тариф: «Бесплатный»",
                        style = MaterialTheme.typography.headlineSmall,
                    )

                    if (isPremium) {
                        // The spacer sits inside the check, so an unparsable end date leaves no
                        // gap above the auto-renew row.
                        if (nextPaymentDate != null) {
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "Действует до $nextPaymentDate",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }

                        Spacer(Modifier.height(8.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("Автопродление", style = MaterialTheme.typography.bodyMedium)
                            // The switch shows p.autoRenew as given and does not flip on its own.
                            // It moves only when a new profile arrives with the changed value.
                            Switch(checked = p.autoRenew, onCheckedChange = onToggleAutoRenew)
                        }
                    } else {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Активной подписки нет",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(Modifier.height(8.dp))
                        // Not tied to purchasesEnabled: free users can always open the plan
                        // choice, even while the payment buttons below would be disabled.
                        Button(onClick = onOpenPremium, modifier = Modifier.fillMaxWidth()) { Text("Выбрать тариф") }
                    }

                    Spacer(Modifier.height(16.dp))


                    // ── Блок оплаты (только для PREMIUM) ──────────────────
                    if (isPremium) {
                        // Uses the same YEARLY-or-monthly rule as the plan title, so the prices
                        // below match the plan shown.
                        val isYearly = p.subscriptionPeriod == "YEARLY"
                        // Prices are fixed here and are not read from the profile. Yearly with 2
                        // paid slots: 1990 + 2 × 660 = 3310 ₽. Monthly with 3 paid slots: 333 + 3
                        // × 111 = 666 ₽.
                        val basePrice = if (isYearly) 1990 else 333
                        val slotPrice = if (isYearly) 660 else 111
                        // Admin-granted slots are left out of the total. Paid slots are counted
                        // whether or not a device occupies them.
                        val purchasedSlots = p.addonSlots.count { !it.grantedByAdmin }
                        // With no paid slots, purchasedSlots is 0 and the total equals the base
                        // price, for example 333 ₽ for a monthly plan.
                        val total = basePrice + (purchasedSlots * slotPrice)

                        Text("Следующий платёж", style = MaterialTheme.typography.titleSmall)
                        Spacer(Modifier.height(4.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            // The three price rows share one layout: a fixed label, a leader
                            // taking the rest of the width, and the amount aligned to the right
                            // edge.
                            Text(if (isYearly) "Премиум, год" else "Премиум, месяц", style = MaterialTheme.typography.bodyMedium)
                            // Dotted leader between label and price. It takes the remaining width
                            // via weight(1f) and is clipped without wrapping, so 80 dots only need
                            // to exceed the widest gap.
                            Text(
                                ".".repeat(80),
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f),
                                maxLines = 1, overflow = TextOverflow.Clip, softWrap = false,
                                modifier = Modifier.weight(1f).padding(horizontal = 6.dp),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Text("$basePrice ₽", style = MaterialTheme.typography.bodyMedium)
                        }
                        // The slot line appears only when at least one slot is paid for.
                        // Admin-granted slots never produce it.
                        if (purchasedSlots > 0) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Bottom,
                            ) {
                                Text("Доп. слоты × $purchasedSlots", style = MaterialTheme.typography.bodyMedium)
                                Text(
                                    ".".repeat(80),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f),
                                    maxLines = 1, overflow = TextOverflow.Clip, softWrap = false,
                                    modifier = Modifier.weight(1f).padding(horizontal = 6.dp),
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                // Shows the unit price and the count, for example "660 ₽ × 2". The
                                // multiplied amount appears only inside the total.
                                Text("$slotPrice ₽ × $purchasedSlots", style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                        Spacer(Modifier.height(4.dp))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Bottom,
                        ) {
                            Text("Итого", style = MaterialTheme.typography.titleSmall)
                            Text(
                                ".".repeat(80),
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f),
                                maxLines = 1, overflow = TextOverflow.Clip, softWrap = false,
                                modifier = Modifier.weight(1f).padding(horizontal = 6.dp),
                                style = MaterialTheme.typography.titleSmall,
                            )
                            Text("$total ₽", style = MaterialTheme.typography.titleSmall)
                        }

                        Spacer(Modifier.height(8.dp))
                        // A null period renews as MONTHLY, which matches the monthly prices this
                        // block shows for a null period.
                        Button(
                            onClick = { onRenew(p.subscriptionPeriod ?: "MONTHLY") },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = purchasesEnabled,
                        ) { Text("Продлить подписку") }
                        Spacer(Modifier.height(4.dp))
                        // The current tier is passed on, and the handler decides what "change
                        // period" means. The button is disabled, not hidden, while purchases are
                        // off.
                        Button(
                            onClick = { onSubscribeClicked(p.tier) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = purchasesEnabled,
                        ) { Text("Изменить период еще раз (год ⇄ мес)") }
                        Spacer(Modifier.height(4.dp))
                        // This notice lives inside the premium block. Free users get no
                        // explanation here when purchases are off.
                        if (!purchasesEnabled) {
                            Text(
                                "Оплата временно недоступна — загляните позже",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        Spacer(Modifier.height(16.dp))

                        // The click handler is built from the same showCancelConfirm state that
                        // gates the cancel dialog at the top of this function.
                        OutlinedButton(
                            onClick = ShowCancelConfirm(showCancelConfirm),
                            modifier = Modifier.fillMaxWidth(),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.error),
                            colors = ButtonDefaults.outlinedButtonColors(
                                contentColor = MaterialTheme.colorScheme.error,
                            ),
                        ) { Text("Отменить подписку") }
                    }

                    // Shown for every tier, between the payment block and the device list.
                    if (statusMessage != null) {
                        Spacer(Modifier.height(8.dp))
                        // The error colour is chosen by statusIsError, not by the text. The
                        // message is cleared through onClearStatus when the screen leaves
                        // composition.
                        Text(
                            statusMessage,
                            style = MaterialTheme.typography.bodyMedium,
                            color = if (statusIsError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                        )
                    }

                    // ── Устройства ──────────────────────────────────────
                    Spacer(Modifier.height(24.dp))
                    HorizontalDivider()
                    // The device section and everything after it are shown for free and premium
                    // users alike.
                    Spacer(Modifier.height(16.dp))
                    // The count includes devices on add-on slots. The limit is shown as given by
                    // the profile and is not recomputed from slots.
                    Text(
                        "Устройства: ${p.devices.size} из ${p.deviceLimit}",
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.height(8.dp))

                    // Занятые устройства
                    p.devices.forEach { device ->
                        ListItem(
                            headlineContent = {
                                Text(
                                    device.label ?: "Устройство",
                                    color = if (device.isAddonSlot) GoldAccent else MaterialTheme.colorScheme.onSurface,
                                )
                            },
                            supportingContent = {
                                if (device.isAddonSlot) {
                                    // Only the caption and the gold name colour depend on
                                    // isAddonSlot. Which action buttons appear is decided by the
                                    // slot lookup in the trailing content.
                                    Text("Платный слот", color = GoldAccent.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
                                }
                            },
                            trailingContent = {
                                val addonSlot = if (device.isAddonSlot) p.addonSlots.firstOrNull { it.deviceId == device.id } else null
                                when {
                                    // Marked as occupied, so the dialog warns that the device will
                                    // be unbound first.
                                    addonSlot != null -> Row {
                                        // Administrator-granted slots get no renew button. The
                                        // disconnect button is shown for every slot found.
                                        if (!addonSlot.grantedByAdmin) {
                                            TextButton(onClick = { onRenewSlot(addonSlot.id) }) { Text("Продлить", color = GoldAccent) }
                                        }
                                        // Sets the id and the occupied flag together, so the
                                        // dialog asks to unbind the device before the slot is
                                        // removed.
                                        TextButton(onClick = { confirmDeleteSlotId = addonSlot.id; confirmDeleteSlotOccupied = true }) {
                                            Text("Отключить", color = GoldAccent)
                                        }
                                    }
                                    else -> Row {
                                        // A device reaches this branch when it is not on an add-on
                                        // slot, or when it is flagged as one but no slot in
                                        // addonSlots carries its id. Either way it can be renamed
                                        // or unbound.
                                        TextButton(onClick = { renameDeviceId = device.id }) { Text("Имя") }
                                        TextButton(onClick = { unbindDeviceId = device.id }) { Text("Отвязать") }
                                    }
                                }
                            },
                        )
                        HorizontalDivider()
                    }

                    // Пустые обычные слоты до базового лимита
                    val freeDeviceSlots = (p.baseDeviceLimit - p.devices.count { !it.isAddonSlot }).coerceAtLeast(0)
                    // Trace: with baseDeviceLimit 3, two regular devices and one add-on device, 3
                    // − 2 = 1 placeholder row is drawn. Add-on devices never use up base places,
                    // and coerceAtLeast(0) keeps the count from going negative when regular
                    // devices exceed the limit.
                    repeat(freeDeviceSlots) {
                        ListItem(
                            headlineContent = {
                                Text(
                                    "[+ ДОБАВИТЬ УСТРОЙСТВО]",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            },
                            supportingContent = {
                                Text(
                                    "App → Параметры → Устройства → Добавить",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            },
                        )
                        HorizontalDivider()
                    }

                    // Пустые аддон слоты
                    p.addonSlots.filter { it.deviceId == null }.forEach { slot ->
                        val slotLabel = if (slot.grantedByAdmin) "Выдан администратором" else "Дополнительный Premium"
                        // Purchased empty slots use the gold accent, and administrator-granted
                        // ones the blue colour above.
                        val slotColor = if (slot.grantedByAdmin) CorporateBlue else GoldAccent
                        ListItem(
                            headlineContent = {
                                Text(
                                    "[+ ДОБАВИТЬ УСТРОЙСТВО]",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            },
                            supportingContent = {
                                Text(slotLabel, color = slotColor)
                            },
                            trailingContent = {
                                Row {
                                    // As with occupied slots, only purchased slots can be renewed.
                                    if (!slot.grantedByAdmin) {
                                        TextButton(onClick = { onRenewSlot(slot.id) }) { Text("Продлить", color = GoldAccent) }
                                    }
                                    // The occupied flag is false, so confirming cancels the slot
                                    // right away and no device removal is sent.
                                    TextButton(onClick = { confirmDeleteSlotId = slot.id; confirmDeleteSlotOccupied = false }) {
                                        Text("Отмена", color = GoldAccent)
                                    }
                                }
                            },
                        )
                        HorizontalDivider()
                    }

                    // ── Кнопки покупки ───────────────────────────────────
                    if (isPremium) {
                        Spacer(Modifier.height(16.dp))
                        // Disabled rather than hidden while purchases are off, like the other
                        // payment buttons in the premium block.
                        Button(
                            onClick = onPurchaseAddonSlot,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = purchasesEnabled,
                        ) { Text("Открыть ещё один слот") }
                        Spacer(Modifier.height(6.dp))
                        Text(
                            buildString {
                                // The text is assembled from pieces so that the date clause can be
                                // left out while the sentence still reads correctly.
                                append("Слот оплачивается только за дни до окончания подписки")
                                // The date is added only when the subscription end parsed.
                                // Otherwise the sentence reads without it.
                                if (nextPaymentDate != null) append(" (до $nextPaymentDate)")
                                append(". Бонусные дни за приглашённых друзей входят в этот срок. Точная сумма — на странице оплаты.")
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }

                    // ── Отвязка, подарки, удаление аккаунта ──────────────
                    Spacer(Modifier.height(24.dp))
                    HorizontalDivider()
                    // These three sections are shown in every tier. Each divider separates one
                    // section from the next.
                    UnbindPeerSection(unbindStatus, onUnbindPeer, onOpenSupport)
                    HorizontalDivider()
                    GiftSection(giftState, pendingGift, onPendingGiftConsumed, onSendGift, onActivateGift)
                    HorizontalDivider()
                    Spacer(Modifier.height(16.dp))
                    // Only starts the deletion flow. The dialogs that follow come from deleteState
                    // through DeleteAccountDialog above.
                    TextButton(onClick = onDeleteAccount) {
                        Text("Удалить аккаунт", color = MaterialTheme.colorScheme.error)
                    }
                }
            }
            else -> {}
        }
    }
}

/**
 * Text entry for a new device name. Save is disabled while the name is blank, and the name is
 * passed on exactly as typed, surrounding spaces included. Dismissing never calls onRename, and
 * the caller closes the dialog in both cases.
 */
@Composable
private fun RenameDeviceDialog(onRename: (String) -> Unit, onDismiss: () -> Unit) {
    // Starts empty on each opening, because the caller removes the dialog from composition when it
    // closes.
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Имя устройства") },
        text = {
            OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Новое имя") }, singleLine = true)
        },
        confirmButton = {
            TextButton(onClick = { onRename(name) }, enabled = name.isNotBlank()) { Text("Сохранить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Назад") } },
    )
}

/**
 * This device counted under another account: unbind it there. The trial on it comes back after
 * the server's cooldown, which the text names and the request carries.
 */
@Composable
private fun UnbindPeerSection(
    unbindStatus: UnbindStatusResponse?,
    onUnbindPeer: (trialIn: Int, peerEmail: String) -> Unit,
    onOpenSupport: () -> Unit,
) {
    var peerEmail by remember { mutableStateOf("") }
    // One value feeds both the trial notice and the trialIn argument of the request, so what the
    // user reads and what is sent always agree.
    val cooldownDays = unbindStatus?.cooldownDays ?: 30
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Text("Устройство занято другим аккаунтом?", style = MaterialTheme.typography.titleSmall)
        // The date line appears only when nextSelfUnbindAt parses under formatUtcIsoDate's strict
        // UTC format. Otherwise the section simply leaves it out.
        formatUtcIsoDate(unbindStatus?.nextSelfUnbindAt)?.let { date ->
            Text(
                "Следующая самостоятельная отвязка — с $date",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        OutlinedTextField(
            value = peerEmail,
            onValueChange = { peerEmail = it },
            label = { Text("E-mail другого аккаунта") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Text(
            "Пробный период на этом устройстве станет доступен через $cooldownDays дн.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        Row {
            // Enabled once any non-blank e-mail is typed. The address is sent as typed, and the
            // field is not cleared after the request.
            TextButton(onClick = { onUnbindPeer(cooldownDays, peerEmail) }, enabled = peerEmail.isNotBlank()) {
                Text("Отвязать")
            }
            // Support stays reachable whatever the e-mail field holds.
            TextButton(onClick = onOpenSupport) { Text("Написать в поддержку") }
        }
    }
}

/** Gift a subscription by e-mail, or activate a received gift code (a pending one is filled in). */
@Composable
private fun GiftSection(
    giftState: GiftUiState,
    pendingGift: String?,
    onPendingGiftConsumed: () -> Unit,
    onSendGift: (String) -> Unit,
    onActivateGift: (String) -> Unit,
) {
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Keyed on pendingGift. A non-null code overwrites whatever is in the code field, and the
    // caller is then told it was consumed. If the caller then sets it to null, the rerun does
    // nothing, and a later different code fills the field again.
    LaunchedEffect(pendingGift) {
        if (pendingGift != null) {
            code = pendingGift
            onPendingGiftConsumed()
        }
    }
    // While a gift request is loading, both buttons are disabled and a spinner shows below them,
    // so a send and an activation cannot run together.
    val busy = giftState is GiftUiState.Loading
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
        Text("Подарить подписку", style = MaterialTheme.typography.titleSmall)
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("E-mail получателя") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // The e-mail is sent as typed, and the field keeps its text after the request. The result
        // arrives through giftState and the Done dialog on the main screen.
        TextButton(onClick = { onSendGift(email) }, enabled = !busy && email.isNotBlank()) { Text("Подарить") }
        Text("Активировать подарок", style = MaterialTheme.typography.titleSmall)
        OutlinedTextField(
            value = code,
            onValueChange = { code = it },
            label = { Text("Подарочный код") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Activation also uses the typed or prefilled code unchanged, and the code field is not
        // reset after the attempt.
        TextButton(onClick = { onActivateGift(code) }, enabled = !busy && code.isNotBlank()) { Text("Активировать") }
        if (busy) CircularProgressIndicator()
    }
}

/** Account deletion: the code goes to the account's e-mail, then deletion with that code. */
@Composable
private fun DeleteAccountDialog(
    deleteState: DeleteAccountState,
    email: String?,
    onConfirm: (String) -> Unit,
    onReset: () -> Unit,
    onDeleted: () -> Unit,
) {
    // The key is whether the state is Idle, so the code resets only when the flow starts or ends.
    // Trace: Idle to SendingCode changes the key and gives an empty field. SendingCode to
    // CodeSent, and a CodeSent carrying an error, keep the same key, so a mistyped code stays
    // editable.
    var code by remember(deleteState is DeleteAccountState.Idle) { mutableStateOf("") }
    // Each state maps to at most one dialog, and Idle shows none. Every dismissal except the one
    // in Deleted goes through onReset.
    when (deleteState) {
        is DeleteAccountState.Idle -> {}
        is DeleteAccountState.SendingCode -> AlertDialog(
            onDismissRequest = onReset,
            title = { Text("Удаление аккаунта") },
            text = { Text("Отправляем код на почту…") },
            confirmButton = {},
            dismissButton = { TextButton(onClick = onReset) { Text("Отмена") } },
        )
        is DeleteAccountState.CodeSent -> AlertDialog(
            onDismissRequest = onReset,
            title = { Text("Удалить аккаунт?") },
            text = {
                Column {
                    // Falls back to a generic phrase when no e-mail is available, which happens
                    // while the profile is not loaded.
                    Text("Мы отправили код на ${email ?: "почту аккаунта"}. Введите его, чтобы удалить аккаунт.")
                    // The field and the confirm button are both locked while deleting is true, so
                    // the code cannot change during a request and no second request can be sent.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        label = { Text("Код из письма") },
                        singleLine = true,
                        enabled = !deleteState.deleting,
                    )
                    // A failed code check stays in this dialog with the message below the field.
                    // Only a RequestFailed state replaces the dialog.
                    deleteState.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(onClick = { onConfirm(code) }, enabled = !deleteState.deleting && code.isNotBlank()) {
                    Text("Удалить", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = onReset) { Text("Отмена") } },
        )
        is DeleteAccountState.Deleted -> AlertDialog(
            onDismissRequest = onDeleted,
            title = { Text("Аккаунт удалён") },
            text = { Text("Вы вышли из аккаунта.") },
            confirmButton = { TextButton(onClick = onDeleted) { Text("OK") } },
        )
        is DeleteAccountState.RequestFailed -> AlertDialog(
            onDismissRequest = onReset,
            title = { Text("Удаление аккаунта") },
            text = { Text(deleteState.message) },
            confirmButton = { TextButton(onClick = onReset) { Text("OK") } },
        )
    }
}
