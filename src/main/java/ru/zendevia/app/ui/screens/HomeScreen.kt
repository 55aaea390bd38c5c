/*
 * Draws the VPN home screen from state passed in by the caller and sends taps back only through
 * the given callbacks; it holds no connection logic itself. HomeScreen lays out the logo, a
 * fixed-height banner slot, the server-tier button and the power button with its status line. It
 * also opens the account dialog when the message asks for it. HomeMessageSlot turns each message
 * kind into text, an underlined action and a tap target. ConnectButton picks its look from the
 * connection state and, only while connected, stacks a pulsing radial glow and SunburstGlow's
 * randomly timed flares behind the button.
 */
package ru.zendevia.app.ui.screens

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.delay
import ru.zendevia.app.R
import ru.zendevia.app.data.VpnConnectionState
import ru.zendevia.app.vpn.ServerTier

/**
 * Apart from the dialog dismissal flag, every value comes from the parameters and every tap goes
 * to a callback, so the screen changes only when the caller recomposes it with new state. The
 * defaults let callers leave out the banner, account and backdrop features.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    connectionState: VpnConnectionState,
    selectedTier: ServerTier,
    isReady: Boolean,
    onToggleConnection: () -> Unit,
    onOpenMenu: () -> Unit,
    onOpenServerChoice: () -> Unit,
    message: HomeMessage? = null,
    onOpenTariffs: () -> Unit = {},
    onOpenAccount: () -> Unit = {},
    onOpenReferral: () -> Unit = {},
    userEmail: String? = null,
    onAccountGoneAction: () -> Unit = {},
    alphaBackground: Boolean = false,
    isPremiumActive: Boolean = false,
) {
    // The dialog about a deleted or banned account opens with that message; "Позже" hides it until
    // the message changes, while the banner below stays.
    var accountGoneDismissed by remember(message) { mutableStateOf(false) }
    // Both conditions are needed: the dialog appears only for an AccountGone message, and a new
    // message that compares equal to the dismissed one keeps it hidden, because remember keeps the
    // flag for an equal key.
    if (message is HomeMessage.AccountGone && !accountGoneDismissed) {
        AccountGoneDialog(
            banned = message.banned,
            email = userEmail,
            restoreUntilMillis = message.restoreUntilMillis,
            onAction = onAccountGoneAction,
            onDismiss = { accountGoneDismissed = true },
        )
    }
    Scaffold(
        topBar = {
            TopAppBar(title = { HomeScreenTitle(userEmail) }, actions = { HomeScreenMenuButton(onOpenMenu) })
        },
    ) { padding ->
        // The backdrop is laid under the content: the alpha testers' one wins over Premium's.
        when {
            // Neither backdrop gets the Scaffold padding, unlike the Column below.
            alphaBackground -> AlphaTesterBackground()
            isPremiumActive -> PremiumBackground()
        }
        // SpaceBetween spreads the six children (logo, banner slot, tier button, button column,
        // spacer and version text) from top to bottom. The banner slot keeps a fixed height, so
        // nothing moves when a message comes or goes.
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(id = R.drawable.logo_main),
                contentDescription = "ZendeVia",
                modifier = Modifier.size(220.dp)
            )

            HomeMessageSlot(
                message = message,
                onOpenTariffs = onOpenTariffs,
                onOpenAccount = onOpenAccount,
                onOpenReferral = onOpenReferral,
                onAccountGoneAction = onAccountGoneAction,
            )

            OutlinedButton(onClick = onOpenServerChoice) {
                ServerTierLabel(selectedTier)
            }

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The button is disabled until isReady, and ConnectButton also blocks taps while
                // the state is CONNECTING.
                ConnectButton(
                    connectionState = connectionState,
                    enabled = isReady,
                    onClick = onToggleConnection,
                )
                Spacer(Modifier.height(16.dp))
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                // Only NO_INTERNET gets the Wi-Fi-off icon; the other network-trouble states show
                // as red text alone.
                if (connectionState == VpnConnectionState.NO_INTERNET) {
                    Icon(
                        imageVector = Icons.Filled.WifiOff,
                        contentDescription = null,
                        modifier = Modifier.height(16.dp),
                        tint = MaterialTheme.colorScheme.error,
                    )
                    Spacer(Modifier.width(6.dp))
                }
                    Text(
                        text = when {
                            // Order matters: !isReady is checked first, so the loading text
                            // replaces every state's text until the server is ready. Any state not
                            // listed gets the tap-to-connect prompt.
                            !isReady -> "Загрузка сервера..."
                            connectionState == VpnConnectionState.CONNECTED -> "Соединение защищено"
                            connectionState == VpnConnectionState.CONNECTING -> "Подключение..."
                            connectionState == VpnConnectionState.NO_INTERNET -> "Нет подключения к интернету"
                            connectionState == VpnConnectionState.ERROR -> "Не удалось подключиться"
                            connectionState == VpnConnectionState.LIMITED_INTERNET -> "Интернет ограничен оператором"
                            connectionState == VpnConnectionState.WIFI_LOGIN_REQUIRED -> "Wi-Fi требует входа"
                            connectionState == VpnConnectionState.WIFI_NO_INTERNET -> "Wi-Fi без интернета"
                            connectionState == VpnConnectionState.SERVER_UNAVAILABLE -> "Сервер недоступен, попробуйте позже"
                            else -> "Нажмите, чтобы подключиться"
                        },
                        color = when (connectionState) {
                            // The color depends only on connectionState, so with isReady false and
                            // state ERROR the loading text is drawn in the error color. Unlisted
                            // states use Color.Unspecified, which lets the style's color apply.
                            VpnConnectionState.NO_INTERNET,
                            VpnConnectionState.LIMITED_INTERNET,
                            VpnConnectionState.WIFI_LOGIN_REQUIRED,
                            VpnConnectionState.WIFI_NO_INTERNET,
                            VpnConnectionState.SERVER_UNAVAILABLE,
                            VpnConnectionState.ERROR -> MaterialTheme.colorScheme.error
                            else -> Color.Unspecified
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            Spacer(Modifier.height(8.dp))

            Text(
                text = "v2.0.0",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Maps one HomeMessage to a sentence, an underlined action label, a color and a tap handler. With
 * a null message it still takes its 44 dp, so the screen layout holds.
 */
@Composable
private fun HomeMessageSlot(
    message: HomeMessage?,
    onOpenTariffs: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenReferral: () -> Unit,
    onAccountGoneAction: () -> Unit,
) {
    // Remembered, so the formatter is built once and reused across recompositions. It formats in
    // the device's default time zone as day.month.year with two-digit day and month.
    val dateFmt = remember { SimpleDateFormat("dd.MM.yyyy", Locale("ru")) }
    val errorColor = MaterialTheme.colorScheme.error
    val primaryColor = MaterialTheme.colorScheme.primary
    // Read here because LocalUriHandler.current can only be read during composition, not inside
    // the click lambdas that use it.
    val uriHandler = LocalUriHandler.current
    Box(
        modifier = Modifier.fillMaxWidth().height(44.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (message != null) {
            val isUpdate = message is HomeMessage.Update
            // Без отдельного действия тап по баннеру открывает аккаунт
            var onClick = onOpenAccount
            // Each branch yields (text, action, color) and may replace onClick; RenewSoon assigns
            // nothing, so a tap on it opens the account.
            val (text, action, color) = when (message) {
                is HomeMessage.Update -> {
                    onClick = { uriHandler.openUri(message.url) }
                    Triple("Доступна новая версия приложения. ", "Обновить →", UpdateBlue)
                }
                is HomeMessage.Expired -> {
                    onClick = onOpenTariffs
                    Triple("Подписка Premium закончилась ${dateFmt.format(Date(message.atMillis))}. ", "Подключить снова →", errorColor)
                }
                is HomeMessage.RenewSoon -> Triple("Подписка Premium заканчивается ${dateFmt.format(Date(message.endMillis))}. ", "Продлить →", primaryColor)
                HomeMessage.Upsell -> {
                    onClick = onOpenTariffs
                    Triple("Хотите быстрее? ", "Переходите на Premium →", primaryColor)
                }
                HomeMessage.Referral -> {
                    onClick = onOpenReferral
                    Triple("Пригласите друга — ", "+10 дней Premium →", primaryColor)
                }
                is HomeMessage.Announcement -> {
                    // The server's action: its link, or the premium or referral section.
                    val a = message.announcement
                    when {
                        // A link wins over actionType. An actionType other than premium or
                        // referral, with no link, leaves the account default.
                        a.actionUrl != null -> onClick = { uriHandler.openUri(a.actionUrl) }
                        a.actionType == "premium" -> onClick = onOpenTariffs
                        a.actionType == "referral" -> onClick = onOpenReferral
                    }
                    // A null actionLabel gives an empty action, so only the announcement text
                    // shows. Level info uses the primary color; any other level value uses the
                    // error color.
                    Triple("${a.text} ", a.actionLabel?.let { "$it →" }.orEmpty(), if (a.level == "info") primaryColor else errorColor)
                }
                is HomeMessage.TrialEnded -> {
                    onClick = onOpenTariffs
                    Triple("Пробный период Premium закончился ${dateFmt.format(Date(message.atMillis))}. ", "Подключить Premium →", errorColor)
                }
                is HomeMessage.AccountGone -> {
                    onClick = onAccountGoneAction
                    // Banned and deleted accounts share onAccountGoneAction, which takes no
                    // arguments; only the label differs here.
                    if (message.banned) Triple("Аккаунт заблокирован. ", "Написать в поддержку →", errorColor)
                    else Triple("Аккаунт удалён. ", "Войти →", errorColor)
                }
            }
            // Each text ends with a space, so the underlined action follows it without joining
            // words. clickable comes before padding, so the 4 dp vertical padding is part of the
            // tap area. Two lines at most fit the 44 dp slot.
            Text(
                text = buildAnnotatedString {
                    append(text)
                    withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) {
                        append(action)
                    }
                },
                modifier = Modifier.clickable(onClick = onClick).padding(vertical = 4.dp),
                color = color,
                fontWeight = if (isUpdate) FontWeight.Bold else null,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Short "rejected" vibration for a tap that cannot act now; LONG_PRESS before Android 11, which
 * has no REJECT constant.
 */
fun performRejectHaptic(view: View) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        view.performHapticFeedback(HapticFeedbackConstants.REJECT)
    } else {
        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }
}

/**
 * These are internal, unlike the other colors here, so other code in the module can use them;
 * nothing in this file reads them.
 */
internal val FreeColor = Color(0xFFF2A900)
internal val PremiumColor = Color(0xFF4CAF50)
/**
 * Used as both stops of the idle gradient, which gives a flat fill through the same Brush
 * parameter as the active state.
 */
private val ButtonIdleColor = Color(0xFFE3E1DB)
private val AccentBright = Color(0xFFFFC72C)
private val UpdateBlue = Color(0xFF1B4E8F)

@Composable
private fun ConnectButton(
    connectionState: VpnConnectionState,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Only CONNECTED counts as active. Every other state, CONNECTING included, draws the grey idle
    // fill with a black border.
    val isActive = connectionState == VpnConnectionState.CONNECTED
    val isConnecting = connectionState == VpnConnectionState.CONNECTING
    val isIdle = !isActive

    // A linearGradient without start and end runs from the top-left to the bottom-right corner of
    // the drawn circle.
    val gradient = if (isActive) Brush.linearGradient(
        listOf(AccentBright, MaterialTheme.colorScheme.primary)
    ) else Brush.linearGradient(
        listOf(ButtonIdleColor, ButtonIdleColor)
    )

    // The 260 dp box leaves room for the glows around the 160 dp button. They are composed first,
    // so they draw underneath it. Leaving CONNECTED removes them together with their running
    // animations.
    Box(modifier = Modifier.size(260.dp), contentAlignment = Alignment.Center) {
        if (isActive) {
            ConvectiveGlow(
                modifier = Modifier.size(230.dp),
            )
            SunburstGlow(
                modifier = Modifier.size(260.dp),
            )
        }
        // shadow comes before clip and has clip = false, so the shadow falls outside the circle.
        // clickable comes after clip, so its ripple stays inside the circle.
        Box(
            modifier = Modifier
                // Фиксированный размер/скругление до всех эффектов взаимодействия.
                .size(160.dp)
                .shadow(elevation = if (isActive) 14.dp else 4.dp, shape = CircleShape, clip = false)
                .clip(CircleShape)
                .background(gradient)
                .border(2.dp, if (isIdle) Color.Black else Color.Transparent, CircleShape)
                .clickable(
                    enabled = enabled && !isConnecting,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Default.PowerSettingsNew,
                contentDescription = null,
                tint = Color.Black,
                modifier = Modifier.size(56.dp),
            )
        }
        // Drawn last at the button's own 160 dp, so the spinner rings the button edge on top of it
        // while taps are blocked.
        if (isConnecting) {
            CircularProgressIndicator(
                modifier = Modifier.size(160.dp),
                color = MaterialTheme.colorScheme.primary,
                strokeWidth = 3.dp,
            )
        }
    }
}

/**
 * Pulses a radial fade of the primary color. Scale goes from 0.9 to 1.1 over 2600 ms and back, so
 * the 230 dp disc is drawn between about 207 and 253 dp wide. graphicsLayer scaling changes only
 * drawing, not layout, so the pulse never pushes the button.
 */
@Composable
private fun ConvectiveGlow(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "convective")
    val scale by transition.animateFloat(
        initialValue = 0.9f,
        targetValue = 1.1f,
        animationSpec = infiniteRepeatable(
            animation = androidx.compose.animation.core.tween(2600, easing = androidx.compose.animation.core.FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "convectiveScale",
    )
    val primary = MaterialTheme.colorScheme.primary
    Box(
        modifier
            .graphicsLayer(scaleX = scale, scaleY = scale)
            .background(
                Brush.radialGradient(
                    listOf(
                        primary.copy(alpha = 0.40f),
                        primary.copy(alpha = 0.18f),
                        Color.Transparent,
                    ),
                ),
                CircleShape,
            )
    )
}

/**
 * A fixed number of flares, and each gets its own endless coroutine below.
 */
private const val SunburstFlareCount = 24

@Composable
private fun SunburstGlow(modifier: Modifier = Modifier) {
    val primary = MaterialTheme.colorScheme.primary
    // Remembered once, so the flare objects, and with them the LaunchedEffect keys, stay the same
    // across recompositions. The starting angle and length are replaced at the top of each flare's
    // first loop.
    val flares = remember {
        List(SunburstFlareCount) {
            FlareRuntimeState(
                angleDeg = Random.nextFloat() * 360f,
                peakLengthDp = Random.nextInt(30, 95),
                progress = androidx.compose.animation.core.Animatable(0f),
            )
        }
    }
    // Каждая грань бесконечно вырастает и гаснет в случайном направлении
    flares.forEach { flare ->
        LaunchedEffect(flare) {
            // The loop ends only when SunburstGlow leaves composition and the effect is cancelled.
            // Angle and length change while progress is 0, when the draw below skips the flare, so
            // a flare never jumps direction while visible. Because upper bounds are exclusive, the
            // ranges are: length 30–94 dp, grow 700–1499 ms, shrink 1000–2199 ms and pause
            // 150–1199 ms.
            while (true) {
                flare.angleDeg = Random.nextFloat() * 360f
                flare.peakLengthDp = Random.nextInt(30, 95)
                val growTime = Random.nextInt(700, 1500)
                val shrinkTime = Random.nextInt(1000, 2200)
                // This makes each grow phase start from 0, the first one after remember included.
                flare.progress.snapTo(0f)
                flare.progress.animateTo(
                    1f,
                    androidx.compose.animation.core.tween(
                        growTime,
                        easing = androidx.compose.animation.core.FastOutSlowInEasing,
                    ),
                )
                flare.progress.animateTo(
                    0f,
                    androidx.compose.animation.core.tween(
                        shrinkTime,
                        easing = androidx.compose.animation.core.FastOutSlowInEasing,
                    ),
                )
                delay(Random.nextLong(150L, 1200L))
            }
        }
    }
    // The blur softens the sharp triangles. The Canvas reads each flare's progress value while
    // drawing, so it redraws as the animations run.
    Canvas(modifier = modifier.blur(7.dp)) {
        val center = Offset(size.width / 2f, size.height / 2f)
        // стартуем от края круга, чтобы игла росла НАРУЖУ, а не зарождалась в центре
        val buttonRadius = 82.dp.toPx()
        flares.forEach { flare ->
            val p = flare.progress.value
            if (p <= 0f) return@forEach
            // For example, peakLengthDp 60 at p = 0.5 gives a 30 dp flare whose tip is 82 + 30 =
            // 112 dp from the center, drawn at alpha 0.3.
            val rad = flare.peakLengthDp.dp.toPx() * p
            val flareAlpha = 0.6f * p
            val a = Math.toRadians(flare.angleDeg.toDouble())
            val dx = cos(a).toFloat()
            val dy = sin(a).toFloat()
            val tip = Offset(center.x + dx * (buttonRadius + rad), center.y + dy * (buttonRadius + rad))
            val flareBase = Offset(center.x + dx * buttonRadius, center.y + dy * buttonRadius)
            val halfW = 3.dp.toPx()
            // (-dy, dx) is the unit vector perpendicular to the flare direction. left and right
            // therefore sit 3 dp on either side of the base, making a 6 dp wide triangle that
            // narrows to the tip.
            val left = Offset(flareBase.x + (-dy) * halfW, flareBase.y + dx * halfW)
            val right = Offset(flareBase.x - (-dy) * halfW, flareBase.y - dx * halfW)
            // The gradient fades from flareAlpha at the base to transparent at the tip, along the
            // flare's own axis.
            drawPath(
                path = androidx.compose.ui.graphics.Path().apply { moveTo(left.x, left.y); lineTo(tip.x, tip.y); lineTo(right.x, right.y); close() },
                brush = Brush.linearGradient(listOf(primary.copy(alpha = flareAlpha), Color.Transparent), start = flareBase, end = tip),
            )
        }
    }
}
