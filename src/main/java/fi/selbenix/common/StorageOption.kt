package fi.selbenix.common

/** Where the user keeps downloaded content: the app's internal storage or external storage. */
enum class StorageOption {
    INTERNAL,
    EXTERNAL,
}
