package fi.selbenix.maggio.library.model

/** How the springboard labels its covers. */
class SpringboardConfig {
    enum class IssueTitle {
        /** The issue's product name. */
        PRODUCT,

        /** The issue's own name. */
        TITLE,

        /** No label. */
        NONE,
    }
}
