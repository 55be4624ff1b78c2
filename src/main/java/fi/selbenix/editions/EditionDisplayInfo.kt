package fi.selbenix.editions

import fi.selbenix.common.IntSize
import java.util.Date

/**
 * Equality and copy() cover all six fields, including the nullable description and downloadDate.
 */
data class EditionDisplayInfo(

    /**
     * Size of the cover to be displayed
     */
    val coverSize: IntSize,

    /**
     * Edition title
     */
    val title: String,

    /**
     * Edition description
     */
    val description: String?,

    /**
     * Edition published date
     */
    val date: Date,

    /**
     * Date the edition was downloaded, if it has been
     */
    val downloadDate: Date?,

    /**
     * Whether or not the edition is free
     */
    val isFree: Boolean,
)
