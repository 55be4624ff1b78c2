package fi.selbenix.booklibraryui

import androidx.annotation.DrawableRes

/**
 * Given by the host: the icon shown in front of a category in the category lists.
 */
interface CategoryListIconProvider {
    /**
     * The drawable for the category's icon identifier (null when the category names none).
     */
    @DrawableRes
    fun iconForCategory(identifier: String?): Int
}
