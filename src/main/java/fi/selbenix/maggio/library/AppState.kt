package fi.selbenix.maggio.library

/**
 * Where the app stands, as [MaggioStandalone] reports it to its listeners. The order is meant:
 * listeners read the ordinal (the last two end a config load: failed, or ready).
 */
enum class AppState {
    NOT_STARTED,
    SD_CARD_MISSING,
    WAITING_FOR_APP_CONFIG,
    LAUNCH_FAILED,
    READY,
}
