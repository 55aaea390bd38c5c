/*
 * Orders apps so that packages in selectedAtOpen come before the rest, and apps in the same group
 * compare equal.
 */
package ru.zendevia.app.ui.screens

import ru.zendevia.app.data.InstalledApp

/**
 * Приложения, выбранные на момент открытия экрана, идут первыми.
 */
internal class SelectedFirstComparator(
    private val selectedAtOpen: Set<String>,
) : Comparator<InstalledApp> {
    override fun compare(a: InstalledApp, b: InstalledApp): Int {
        // false sorts before true, so the !in test puts set members first.
        return compareValues(
            a.packageName !in selectedAtOpen,
            b.packageName !in selectedAtOpen
        )
    }
}
