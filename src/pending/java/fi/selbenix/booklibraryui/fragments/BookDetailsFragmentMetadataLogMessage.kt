/*
 * Implements Log.LogMessage by asking BookDetailsFragment.metadataLogMessage for the text on each
 * message() call.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.common.Log

class BookDetailsFragmentMetadataLogMessage : Log.LogMessage {
    override fun message(): String {
        return BookDetailsFragment.metadataLogMessage()
    }
}
