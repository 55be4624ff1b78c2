/*
 * Maps the current row of a database cursor to an Edition, using precomputed column indexes and a
 * caller-supplied date format. It returns null when the publication date parses to null. Parse
 * errors from the date or the cover JSON propagate to the caller.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor

import fi.selbenix.common.IntSize
import fi.selbenix.editions.Edition

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

@Throws(ParseException::class, JSONException::class)
fun readEdition(cursor: Cursor, indexes: ColumnIndexes, dateFormat: SimpleDateFormat): Edition? {
    // A malformed id string makes UUID.fromString throw IllegalArgumentException, which is not
    // among the declared exceptions.
    val id = UUID.fromString(cursor.getString(indexes.idIndex))
    val publicationDate = dateFormat.parse(cursor.getString(indexes.publishedAtIndex)) ?: return null
    val name = cursor.getString(indexes.nameIndex)
    val editionDescription = cursor.getString(indexes.descriptionIndex)
    val productName = cursor.getString(indexes.productNameIndex)
    val organization = cursor.getString(indexes.organizationTagIndex)
    val productTag = cursor.getString(indexes.productTagIndex)
    // Any positive stored integer counts as free, and zero or a negative value counts as not free.
    val isAvailableForFree = cursor.getInt(indexes.isAvailableFreeIndex) > 0
    val masterCoverJson = cursor.getString(indexes.masterCoverJsonIndex)
    val metadataVersion = cursor.getInt(indexes.metadataVersionIndex)
    val packageVersion = cursor.getInt(indexes.packageVersionIndex)
    // The cover column must hold a JSON object with width, height and url, and a missing or
    // mistyped key raises JSONException.
    val masterCover = JSONObject(masterCoverJson)
    val coverWidth = masterCover.getInt("width")
    val coverHeight = masterCover.getInt("height")
    val coverUrl = masterCover.getString("url")
    val masterCoverSize = IntSize(coverWidth, coverHeight)

    // Arguments are positional, so their order must match the Edition constructor's parameter
    // order.
    return Edition(
        id,
        masterCoverSize,
        name,
        editionDescription,
        publicationDate,
        isAvailableForFree,
        productTag,
        productName,
        organization,
        coverUrl,
        metadataVersion,
        packageVersion
    )
}
