package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

/**
 * What opens the news section fronts that universal links point to, for the current activity
 * ([NewsSectionOpenerController] when the app config has a news config).
 */
interface NewsSectionOpenerFactory {
    /** An opener for one section link; null when sections cannot be opened now. */
    fun newSectionOpener(): NewsSectionOpener?
}

/** Opens one section front. */
fun interface NewsSectionOpener {
    /** Shows the section [url] points to; [source] tells where the link was selected. */
    fun openSection(url: UniversalLinkParserResult.SectionFrontUrl, source: NavigationSource)
}
