package fi.selbenix.booklibraryui

/**
 * The books library's own part of the app config JSON (read with Gson): extra categories shown on the
 * "All books" screen besides those of the "_categories" composition.
 */
data class BookLibraryAppconfig(
    val extraCategories: List<Category>? = null,
) {
    /** A category: the book list [name] (its composition is "_<name>") and its shown [displayName]. */
    data class Category(
        val name: String,
        val displayName: String,
    )
}
