/*
 * Audiobook failures as one sealed Exception hierarchy, so they can be thrown and a when over them
 * covers every case; BadResponse may wrap a cause.
 */
package fi.selbenix.booklibraryui.audiobooks

import fi.selbenix.common.Guid

import java.net.URL

sealed class AudiobooksError : Exception() {
    data class TrackNotFound(val trackGuid: Guid) : AudiobooksError()

    data class BadResponse(val url: URL, val response: String, val statusCode: Int, val exception: Exception? = null) :
        AudiobooksError()

    object PlayerNotUsable : AudiobooksError()

    data class BadHttpStatus(val url: URL, val statusCode: Int) : AudiobooksError()
}
