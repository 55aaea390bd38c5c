/*
 * Lists launchable installed apps for display and builds the set of packages that always go
 * directly. Both paths ask the package manager for launcher activities, keep one entry per
 * package, and test each one against the fixed package set and the label regex. load switches to
 * the IO dispatcher, while alwaysDirect runs on the caller's thread.
 */
package ru.zendevia.app.data

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import java.text.Collator
import java.util.Locale
import kotlin.comparisons.compareBy
import kotlin.comparisons.thenComparator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zendevia.app.network.Endpoints

/**
 * Список установленных приложений и базовый набор «всегда напрямую».
 */
object InstalledApps {

    /** Точные пакеты-исключения по умолчанию (дополняют системный набор). */
    private val RECOMMENDED_PACKAGES = setOf(
        "ru.sberbankmobile",
        "com.idamob.tinkoff.android",
        "ru.vtb24.mobilebanking.android",
        "ru.alfabank.mobile.android",
        "ru.rostel",
        "ru.letobank.Prometheus",
        "ru.gazprombank.android.mobilebank.app",
        "ru.rshb.dbo",
        "ru.mts.money",
        "ru.mail.mailapp",
    )

    /**
     * Matched case-insensitively anywhere in an app's label, so a single hit is enough.
     */
    private val RECOMMENDED_NAME = Regex(
        "банк|bank|госуслуг|сбер|втб",
        RegexOption.IGNORE_CASE
    )

    /**
     * Базовый набор исключений, которые всегда идут напрямую: системный набор,
     * [RECOMMENDED_PACKAGES] и приложения с подходящим именем, кроме самого приложения.
     */
    fun alwaysDirect(context: Context): Set<String> {
        // If listing fails, the result is empty and only the base and fixed sets remain. A label
        // that fails to load becomes an empty string and never matches.
        val recommendedByName = runCatching {
            val pm = context.packageManager
            launcherApps(context)
                .filter { app ->
                    RECOMMENDED_NAME.containsMatchIn(
                        runCatching { app.loadLabel(pm).toString() }.getOrDefault("")
                    )
                }
                .map { it.packageName }
        }.getOrDefault(emptyList())
        // The app's own package is removed after the union, so it is excluded even if the base set
        // names it. Duplicates across the three sources collapse in the set.
        return (Endpoints.baseExcludedApps().toSet() + RECOMMENDED_PACKAGES +
            recommendedByName) - context.packageName
    }

    /** Приложения с лаунчер-иконкой, без повторов по пакету. */
    private fun launcherApps(context: Context): List<ApplicationInfo> {
        val pm = context.packageManager
        val probe = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // API 33 and later need the flags-object overload, and older releases use the int form. In
        // both, 0 means no extra flags.
        val activities = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(probe, PackageManager.ResolveInfoFlags.of(0L))
        } else {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(probe, 0)
        }
        // distinctBy keeps the first launcher activity's entry for each package.
        return activities.map { it.activityInfo.applicationInfo }.distinctBy { it.packageName }
    }

    /** Установленные приложения с лаунчер-иконкой; рекомендуемые — наверх, дальше по имени. */
    suspend fun load(context: Context): List<InstalledApp> = withContext(Dispatchers.IO) {
        val pm = context.packageManager
        val probe = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activities = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(probe, PackageManager.ResolveInfoFlags.of(0L))
        } else {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(probe, 0)
        }
        // Icon edge of 40 dp in pixels, truncated: a density of 2.75 gives 110.
        val iconPx = (40 * context.resources.displayMetrics.density).toInt()
        val collator = Collator.getInstance(Locale.forLanguageTag("ru"))
        // The app's own package is dropped. Sorting on the negated flag puts recommended apps
        // first, since false sorts before true, and a Russian-locale collator then orders labels.
        activities
            .map { it.activityInfo.applicationInfo }
            .distinctBy { it.packageName }
            .filter { it.packageName != context.packageName }
            .map { info -> toInstalledApp(pm, info, iconPx) }
            .sortedWith(compareBy<InstalledApp> { !it.recommended }.thenComparator { a, b ->
                collator.compare(a.label, b.label)
            })
    }

    /** Подпись, иконка и признаки «рекомендуемое» / «всегда напрямую» для одного приложения. */
    private fun toInstalledApp(pm: PackageManager, info: ApplicationInfo, iconPx: Int): InstalledApp {
        // Falls back to the package name, which then also feeds the regex test.
        val label = runCatching { info.loadLabel(pm).toString() }.getOrDefault(info.packageName)
        // A failed icon load leaves the bitmap null rather than dropping the app.
        val bmp = runCatching {
            info.loadIcon(pm).toBitmap(iconPx, iconPx).asImageBitmap()
        }.getOrNull()
        val recommended =
            info.packageName in RECOMMENDED_PACKAGES || RECOMMENDED_NAME.containsMatchIn(label)
        // Recommended apps are always direct, as are packages listed in the base set.
        val alwaysDirect = recommended || info.packageName in Endpoints.baseExcludedApps()
        return InstalledApp(info.packageName, label, bmp, recommended || alwaysDirect, alwaysDirect)
    }
}
