/*
 * Label, value and optional spoken value for one details-row column.
 */
package fi.selbenix.booklibraryui.fragments.details

internal data class DetailItem(
    val title: String,
    val value: String?,
    val accessibilityValue: String? = null
)
