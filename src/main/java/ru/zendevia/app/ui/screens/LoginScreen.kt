/*
 * Draws the login destination: a top bar with a back arrow, the brand header, then the step the
 * form is on. EMAIL asks for the address and the optional invite code; CODE asks for the code from
 * the letter, with resend and change-address actions; DELETED tells what a deleted account still
 * holds and offers to restore it or create a new one; CONFIRM_NEW asks to confirm the new account
 * over the deleted step. The screen keeps no state of its own: every value comes from the form,
 * every action goes to a callback. Focused fields are scrolled into view above the keyboard.
 */
package ru.zendevia.app.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import ru.zendevia.app.auth.LoginFormState
import ru.zendevia.app.auth.LoginStep
import ru.zendevia.app.data.DeletedAccountInfo

/**
 * The server sends the dates of a deleted account as ISO-8601 instants; they are shown as a
 * Russian long date, or as sent when they don't parse.
 */
private fun deletedDate(iso: String): String =
    runCatching {
        // Instant.parse throws unless the text is a full instant with time and zone, and
        // runCatching turns that failure into the raw string. The Date is then formatted in the
        // device's default time zone, so the day shown can differ from the day written in the
        // string.
        SimpleDateFormat("d MMMM yyyy", Locale("ru")).format(Date.from(Instant.parse(iso)))
    }.getOrDefault(iso)

/**
 * Stateless: every value is read from form and authMessage on each recomposition, and every tap or
 * IME action calls a callback directly. While form.isLoading is true, the fields, the main button
 * and the step's text buttons are disabled. The top bar's back arrow and the dialog's "Назад" stay
 * active.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun LoginScreen(
    form: LoginFormState,
    authMessage: String?,
    onBack: () -> Unit,
    onEmailChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onReferralCodeChange: (String) -> Unit,
    onSendCode: () -> Unit,
    onVerify: () -> Unit,
    onChangeEmail: () -> Unit,
    onResendCode: () -> Unit,
    onRestore: () -> Unit,
    onRequestCreateNew: () -> Unit,
    onConfirmCreateNew: () -> Unit,
    onCancelDeletedStep: () -> Unit,
) {
    // This scope is passed, together with the requester, to revealOnFocus on each text field of
    // the EMAIL and CODE steps.
    val scope = rememberCoroutineScope()
    // One requester for the whole form: a focused field scrolls the action button into view with
    // it, so neither is hidden under the keyboard.
    val reveal = remember { BringIntoViewRequester() }

    // The confirmation sits over the deleted step; dismissing it returns to that step.
    if (form.step == LoginStep.CONFIRM_NEW) {
        // The dialog is drawn in addition to the Scaffold, and the when below draws the deleted
        // step for CONFIRM_NEW too, so the same page stays behind it. Only the confirm button
        // waits for isLoading; an outside tap or "Назад" calls onCancelDeletedStep even during
        // loading.
        AlertDialog(
            onDismissRequest = onCancelDeletedStep,
            confirmButton = {
                TextButton(onClick = onConfirmCreateNew, enabled = !form.isLoading) {
                    // onConfirmCreateNew is the only call in this screen that actually asks for a
                    // new account; the button on the page below only opens this dialog.
                    Text("Создать новый")
                }
            },
            dismissButton = {
                TextButton(onClick = onCancelDeletedStep) { Text("Назад") }
            },
            title = { Text("Создать новый аккаунт?") },
            text = {
                Text(
                    "Удалённый аккаунт и всё, что в нём было, восстановить будет нельзя. " +
                        "Новый аккаунт начнётся с бесплатного тарифа."
                )
            }
        )
    }

    // In the column below, imePadding comes before verticalScroll, so the keyboard shrinks the
    // scroll viewport rather than covering it, and the content can be scrolled above the keyboard.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Вход") },
                navigationIcon = { BackIconButton(onBack) }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
        ) {
            // The header sits inside the scrolling column, so it scrolls away with the form
            // instead of staying pinned.
            BrandHeader()
            // Centring affects only the children that don't fill the width, which here are the
            // TextButtons of the CODE and deleted steps.
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A null message hides the line together with its spacer.
                if (authMessage != null) {
                    // authMessage is separate from the form and appears above every step, the
                    // deleted ones included.
                    Text(
                        text = authMessage,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                }
                // CONFIRM_NEW shares the DELETED branch, so opening the dialog leaves the page
                // under it unchanged.
                when (form.step) {
                    // Next on the address field moves focus on to the invite field, and Done there
                    // sends the code, just like the button.
                    LoginStep.EMAIL -> {
                        Text(
                            text = "Введите e-mail — мы пришлём код для входа. Пароль не нужен.",
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        // ImeAction.Next without keyboardActions uses the default action, which
                        // moves focus to the next field.
                        OutlinedTextField(
                            value = form.email,
                            onValueChange = onEmailChange,
                            label = { Text("E-mail") },
                            singleLine = true,
                            enabled = !form.isLoading,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Email,
                                imeAction = ImeAction.Next
                            ),
                            modifier = Modifier.fillMaxWidth().revealOnFocus(reveal, scope)
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // Characters capitalization only sets the keyboard's caps mode; lowercase
                        // text still reaches onReferralCodeChange as typed.
                        OutlinedTextField(
                            value = form.referralCode,
                            onValueChange = onReferralCodeChange,
                            label = { Text("Код приглашения (необязательно)") },
                            singleLine = true,
                            enabled = !form.isLoading,
                            keyboardOptions = KeyboardOptions(
                                capitalization = KeyboardCapitalization.Characters,
                                imeAction = ImeAction.Done
                            ),
                            keyboardActions = KeyboardActions(onDone = { onSendCode() }),
                            modifier = Modifier.fillMaxWidth().revealOnFocus(reveal, scope)
                        )
                        // The error line sits between the fields and the button and brings its own
                        // 8 dp spacer.
                        FormError(form.error)
                        Spacer(modifier = Modifier.height(16.dp))
                        // The screen checks nothing before calling onSendCode; an empty address is
                        // passed on as it is.
                        LoadingButton(
                            text = "Получить код",
                            isLoading = form.isLoading,
                            onClick = onSendCode,
                            modifier = Modifier.bringIntoViewRequester(reveal)
                        )
                    }
                    // The address shown is form.email, the one the code was sent to; "Изменить
                    // e-mail" leads back to edit it.
                    LoginStep.CODE -> {
                        Text(
                            text = "Код отправлен на ${form.email}",
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        // NumberPassword asks for a digit keypad, and the field has no visual
                        // transformation, so the code stays readable. Done here calls onVerify,
                        // the same as "Войти".
                        OutlinedTextField(
                            value = form.code,
                            onValueChange = onCodeChange,
                            label = { Text("Код из письма") },
                            singleLine = true,
                            enabled = !form.isLoading,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.NumberPassword,
                                imeAction = ImeAction.Done
                            ),
                            keyboardActions = KeyboardActions(onDone = { onVerify() }),
                            modifier = Modifier.fillMaxWidth().revealOnFocus(reveal, scope)
                        )
                        // The same FormError as on the EMAIL step, so form.error shows in the same
                        // place on both steps.
                        FormError(form.error)
                        Spacer(modifier = Modifier.height(16.dp))
                        LoadingButton(
                            text = "Войти",
                            isLoading = form.isLoading,
                            onClick = onVerify,
                            modifier = Modifier.bringIntoViewRequester(reveal)
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // Resend and change-address are disabled while loading, so neither can
                        // start in the middle of a verify.
                        TextButton(onClick = onResendCode, enabled = !form.isLoading) {
                            Text("Отправить код ещё раз")
                        }
                        TextButton(onClick = onChangeEmail, enabled = !form.isLoading) {
                            Text("Изменить e-mail")
                        }
                    }
                    // The deleted step has no text fields, so its buttons carry no requester.
                    LoginStep.DELETED, LoginStep.CONFIRM_NEW -> {
                        // form.deletedAccount may be null; DeletedAccountStep then shows only the
                        // heading and the address.
                        DeletedAccountStep(form.email, form.deletedAccount)
                        FormError(form.error)
                        Spacer(modifier = Modifier.height(16.dp))
                        // Restore shows the spinner while loading, like the other LoadingButtons,
                        // and calls onRestore with no confirmation.
                        LoadingButton(
                            text = "Восстановить аккаунт",
                            isLoading = form.isLoading,
                            onClick = onRestore
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // This only requests the new account; the switch to CONFIRM_NEW and its
                        // dialog come from whoever handles onRequestCreateNew.
                        TextButton(onClick = onRequestCreateNew, enabled = !form.isLoading) {
                            Text("Создать новый аккаунт")
                        }
                    }
                }
            }
        }
    }
}

/** Что сохранится при восстановлении удалённого аккаунта; нулевые строки не показываются. */
@Composable
private fun DeletedAccountStep(email: String, info: DeletedAccountInfo?) {
    // fillMaxWidth keeps these lines left-aligned inside the centred parent column.
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "Аккаунт удалён",
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(email, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Without info, the dates and the counters are all skipped, and only the heading and the
        // address remain.
        if (info != null) {
            Spacer(modifier = Modifier.height(12.dp))
            // Both dates go through deletedDate, so a value that doesn't parse is shown word for
            // word.
            Text("Удалён ${deletedDate(info.deletedAt)}.", style = MaterialTheme.typography.bodyMedium)
            Text(
                "Восстановить можно до ${deletedDate(info.restoreUntil)}.",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold
            )
            // The intro line shows if the four counters add up to more than zero. For example, 30
            // + 0 + 2 + 0 = 32 shows it with two bullets, while 0 + 0 + 0 + 0 hides both the line
            // and its spacer.
            if (info.bankDays + info.trialDays + info.friends + info.tickets > 0) {
                Spacer(modifier = Modifier.height(12.dp))
                Text("При восстановлении вернутся:", style = MaterialTheme.typography.bodyMedium)
            }
            // Each bullet is gated by its own count alone, so only the non-zero counters are
            // listed.
            if (info.bankDays > 0) Text("• дней подписки: ${info.bankDays}", style = MaterialTheme.typography.bodyMedium)
            if (info.trialDays > 0) Text("• дней пробного периода: ${info.trialDays}", style = MaterialTheme.typography.bodyMedium)
            if (info.friends > 0) Text("• приглашённых друзей: ${info.friends}", style = MaterialTheme.typography.bodyMedium)
            if (info.tickets > 0) Text("• обращений в поддержку: ${info.tickets}", style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** A null error hides the line. */
@Composable
private fun FormError(error: String?) {
    // The spacer is inside the check, so a null error adds no empty gap either.
    if (error != null) {
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = error,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/** While loading, the button is disabled and shows a small spinner instead of its label. */
@Composable
private fun LoadingButton(text: String, isLoading: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier goes first and fillMaxWidth is added after it, so a requester passed
    // in is kept and the button always fills the width.
    Button(onClick = onClick, enabled = !isLoading, modifier = modifier.fillMaxWidth()) {
        if (isLoading) {
            // The 18 dp spinner with a 2 dp stroke replaces the label, so the button shows no text
            // while loading.
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            Text(text)
        }
    }
}
