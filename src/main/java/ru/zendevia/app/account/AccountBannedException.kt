package ru.zendevia.app.account

/** Аккаунт заблокирован. */
class AccountBannedException : Exception("Аккаунт заблокирован. Обратитесь в поддержку.")
