package fi.selbenix.booklibraryui

/**
 * The books library's own part of the app config JSON (read with Gson): extra categories shown on the
 * "All books" screen besides those of the "_categories" composition, the review prompt's rules and
 * the book search service (each null when the JSON has none).
 */
data class BookLibraryAppconfig(
    val extraCategories: List<Category>? = null,
    val reviewPrompt: ReviewPromptConfig? = null,
    val searchConfig: SearchConfig? = null,
) {
    /**
     * When [ReviewPrompt] finds a good moment to ask for a review: after [eventsBeforePrompt]
     * events (returns to the app, changes in the read-books list) since the last prompt, and no
     * sooner than [daysBetweenPrompts] days after it.
     */
    data class ReviewPromptConfig(
        val eventsBeforePrompt: Int,
        val daysBetweenPrompts: Int,
    )

    /** A category: the book list [name] (its composition is "_<name>") and its shown [displayName]. */
    data class Category(
        val name: String,
        val displayName: String,
    )
}
