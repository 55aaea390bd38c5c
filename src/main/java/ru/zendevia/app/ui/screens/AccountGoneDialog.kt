/*
 * Shows a Material 3 alert dialog telling the user their account has been banned or deleted. The
 * banned flag and an optional restore deadline choose the title, the explanatory text and the
 * confirm label. The deadline, given in epoch milliseconds, is turned into a Russian long date
 * before composing. The confirm button calls onAction, while the "Позже" button and dismissing
 * from outside both call onDismiss.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Диалог: аккаунт удалён или заблокирован.
 */
@Composable
fun AccountGoneDialog(
    banned: Boolean,
    email: String?,
    restoreUntilMillis: Long?,
    onAction: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A null deadline leaves until null, which selects the new-account message and hides the
    // deadline line. Otherwise it is formatted with Russian month names in the device's default
    // time zone.
    val until = restoreUntilMillis?.let {
        SimpleDateFormat("d MMMM yyyy", Locale("ru")).format(Date(it))
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = if (banned) "Аккаунт заблокирован" else "Аккаунт удалён",
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.SemiBold,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // A null, empty or whitespace-only email skips both the address and its 14 dp
                // spacer.
                if (!email.isNullOrBlank()) {
                    Text(
                        text = email,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    androidx.compose.foundation.layout.Spacer(Modifier.height(14.dp))
                }
                // This notice appears in every case, banned or deleted.
                Text("Сервер переключён на бесплатный.", style = MaterialTheme.typography.bodyMedium)
                androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
                Text(
                    text = when {
                        banned -> "Если вы считаете, что это ошибка, напишите в поддержку."
                        until != null -> "Чтобы восстановить аккаунт, войдите с тем же email."
                        else -> "Вы можете войти с вашим email — будет создан новый аккаунт."
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The deadline line appears only for a deleted account with a date, matching the
                // restore branch of the message above.
                if (!banned && until != null) {
                    androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
                    Text(
                        text = "Восстановить можно до $until.",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        },
        confirmButton = {
            Button(onClick = onAction) { Text(if (banned) "Написать в поддержку" else "Войти") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Позже") }
        },
    )
}
