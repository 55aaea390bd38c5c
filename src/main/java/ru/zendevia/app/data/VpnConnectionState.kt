package ru.zendevia.app.data

/** Жизненный цикл туннеля. */
enum class VpnConnectionState {
  /**
   * Declaration order sets ordinal and compareTo, so reordering entries changes both.
   */
  DISCONNECTED,
  CONNECTING,
  CONNECTED,
  NO_INTERNET,
  ERROR,
  /** Only Russian sites answer: the operator limits the internet. */
  LIMITED_INTERNET,
  /** Wi-Fi behind a captive portal: a web login is needed. */
  WIFI_LOGIN_REQUIRED,
  /** Wi-Fi is up but has no internet. */
  WIFI_NO_INTERNET,
  /** The internet works but no API host answers. */
  SERVER_UNAVAILABLE,
}
