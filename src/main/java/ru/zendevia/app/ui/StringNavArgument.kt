package ru.zendevia.app.ui

// Route argument typed as a string.
internal val StringNavArgument: androidx.navigation.NavArgumentBuilder.() -> Unit =
    { type = androidx.navigation.NavType.StringType }
