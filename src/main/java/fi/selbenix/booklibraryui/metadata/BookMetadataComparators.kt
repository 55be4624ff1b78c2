package fi.selbenix.booklibraryui.metadata

import java.text.Collator

/**
 * Orders books by title in the device language's alphabetical order, ignoring case.
 */
object BookMetadataAlphabeticalComparator : Comparator<BookMetadata> {
    override fun compare(a: BookMetadata, b: BookMetadata): Int =
        Collator.getInstance().apply { strength = Collator.SECONDARY }.compare(a.title, b.title)
}

/**
 * Orders books by publication date, newest first; books without a date come last, and books with
 * the same date are ordered by title.
 */
object BookMetadataPublicationDateComparator : Comparator<BookMetadata> {
    override fun compare(a: BookMetadata, b: BookMetadata): Int =
        compareByDescending<BookMetadata, java.util.Date?>(nullsFirst()) { it.publicationDate }
            .then(BookMetadataAlphabeticalComparator)
            .compare(a, b)
}
