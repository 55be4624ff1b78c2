/*
 * Category title and list names; iconIdentifier always equals compositionName.
 */
package fi.selbenix.booklibraryui

data class CategoryDescription(
    val title: String,
    val bookListName: String,
    val compositionName: String
) {
    val iconIdentifier: String = compositionName
}
