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
}
