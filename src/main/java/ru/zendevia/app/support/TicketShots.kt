/*
 * Constants for ticket screenshots: count limit, sizes, JPEG quality, server address.
 */
package ru.zendevia.app.support

const val MAX_SHOTS = 5
private const val MAX_SIDE = 1920
private const val JPEG_QUALITY = 85
private const val PREVIEW_SIDE = 256

private const val BASE_URL = "https://service.example/"
