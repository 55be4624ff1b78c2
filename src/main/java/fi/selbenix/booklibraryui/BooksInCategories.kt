package fi.selbenix.booklibraryui

import java.util.SortedMap

/**
 * The categories of the "All books" screen by group: group title → (category display name →
 * category). The groups are sorted by title; an ungrouped set is under the empty title.
 */
data class BooksInCategories(
    private val categoriesByGroup: SortedMap<String, Map<String, CategoryDescription>>,
) {
    /** The group titles in order. */
    val groups: List<String> get() = categoriesByGroup.keys.toList()

    /** The categories of [group], in their order; empty for an unknown group. */
    fun categories(group: String): List<CategoryDescription> = categoriesByGroup[group]?.values?.toList().orEmpty()

    /** The category of [group] shown under the name [category]; null when the group has none. */
    fun category(group: String, category: String): CategoryDescription? = categoriesByGroup[group]?.get(category)

    companion object {
        fun empty(): BooksInCategories = BooksInCategories(java.util.TreeMap())
    }
}
