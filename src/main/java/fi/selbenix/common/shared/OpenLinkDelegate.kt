package fi.selbenix.common.shared

/** Decides who opens a link tapped in an ad. */
interface OpenLinkDelegate {
    enum class Action {
        /** The host app has taken the link. */
        HandledByHost,

        /** The link opens in the in-app browser. */
        InAppBrowser,
    }

    fun onOpenAdLink(url: String): Action
}
