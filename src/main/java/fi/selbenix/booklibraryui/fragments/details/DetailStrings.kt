/*
 * Heading texts for a details screen: titles plus plain and HTML descriptions.
 */
package fi.selbenix.booklibraryui.fragments.details

data class DetailStrings(
    val mainTitle: String?,
    val subTitle: String?,
    val description: String?,
    val htmlDescription: String?
)
