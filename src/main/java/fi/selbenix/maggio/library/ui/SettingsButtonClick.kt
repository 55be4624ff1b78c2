package fi.selbenix.maggio.library.ui

/** A tap on one of the settings page's extra buttons (from the config's extra groups). */
sealed class SettingsButtonClick {
    /** Open [url] in the browser. */
    data class ExternalUrl(val url: String) : SettingsButtonClick()

    /** Open the asset pack's HTML page [asset]. */
    data class Asset(val asset: String) : SettingsButtonClick()
}
