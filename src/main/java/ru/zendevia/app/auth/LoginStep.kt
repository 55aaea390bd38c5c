package ru.zendevia.app.auth

/**
 * Шаг экрана входа: ввод email (запрос кода) → ввод кода (подтверждение).
 */
enum class LoginStep { EMAIL, CODE }
