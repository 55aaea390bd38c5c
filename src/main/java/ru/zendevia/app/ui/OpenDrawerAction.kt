/*
 * Opens the drawer from a plain click callback by launching the suspending DrawerState.open() in
 * the supplied scope.
 */
package ru.zendevia.app.ui

import androidx.compose.material3.DrawerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OpenDrawerAction(
    private val drawerScope: CoroutineScope,
    private val drawerState: DrawerState,
) : () -> Unit {
    override fun invoke() {
        drawerScope.launch { drawerState.open() }
    }
}
