package fi.selbenix.editions.internal.entitlements

/** Whether the user may open an issue or product, as an access provider sees it. */
enum class IssueAccess {
    HAS_ACCESS,
    NO_ACCESS,
}
