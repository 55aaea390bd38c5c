package ru.zendevia.app.data

/**
 * Отвязка этого устройства от другого аккаунта: его e-mail и через сколько дней на устройстве снова
 * доступен пробный период.
 */
data class UnbindPeerBody(
    val trialIn: Int,
    val peerEmail: String,
)
