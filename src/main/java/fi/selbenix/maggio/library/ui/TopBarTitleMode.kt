package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.ui.config.AppLogoPosition

/** What the top bar shows in its title place. */
sealed class TopBarTitleMode {
    /** A "Back" title (with the back button). */
    object Back : TopBarTitleMode()

    /** The app logo, at [logoPosition]. */
    data class Logo(val logoPosition: AppLogoPosition) : TopBarTitleMode()

    /** A text title. */
    data class Title(val title: String) : TopBarTitleMode()

    /** Nothing. */
    object Hidden : TopBarTitleMode()
}
