package ru.zendevia.app.ui

import androidx.navigation.NavOptionsBuilder

/** Снять со стека всё до экрана «home». */
internal object PopUpToHome : (NavOptionsBuilder) -> Unit {
    override fun invoke(opts: NavOptionsBuilder) {
        // Pops entries above "home"; home itself stays, as inclusive is unset.
        opts.popUpTo("home")
    }
}
