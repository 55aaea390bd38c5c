/*
 * Holds a file-private lambda with no parameters and an empty body.
 */
package ru.zendevia.app.ui.screens

private val HomeScreenNoOp2 = { }
