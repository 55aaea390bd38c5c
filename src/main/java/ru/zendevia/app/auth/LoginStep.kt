package ru.zendevia.app.auth

/**
 * Шаг экрана входа: ввод email (запрос кода) → ввод кода (подтверждение).
 * Если аккаунт удалён — выбор: восстановить (DELETED) или создать новый (CONFIRM_NEW — подтверждение).
 */
enum class LoginStep { EMAIL, CODE, DELETED, CONFIRM_NEW }
