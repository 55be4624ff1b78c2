package fi.selbenix.maggio.library.util

/** What opening a universal link did. */
enum class UniversalLinkAction {
    /** The link is not one this app opens itself. */
    NOT_HANDLED,

    /** An article was opened. */
    ARTICLE_PRESENTED,

    /** An edition (issue) was opened. */
    EDITION_PRESENTED,

    /** The sign-in page was opened. */
    SIGN_IN,

    /** The register page was opened. */
    REGISTER_USER,

    /** The app moved to a section or tab. */
    SECTION_NAVIGATION,

    /** The purchase flow (paywall) was opened. */
    PURCHASE_FLOW,
}
