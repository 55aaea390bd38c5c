package ru.zendevia.app.account

// ─── Ссылка на APK по умолчанию ─────────────────────────────────────────────

private const val DEFAULT_DOWNLOAD_URL = "https://downloads.example/app.apk"
