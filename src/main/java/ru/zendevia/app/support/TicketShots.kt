/*
 * Constants for ticket screenshots: count limit, sizes, JPEG quality, server address.
 */
package ru.zendevia.app.support

const val MAX_SHOTS = 5
internal const val MAX_SIDE = 1920
internal const val JPEG_QUALITY = 85
internal const val PREVIEW_SIDE = 256

private const val BASE_URL = "https://service.example/"
