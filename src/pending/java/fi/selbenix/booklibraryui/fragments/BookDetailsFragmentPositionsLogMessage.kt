/*
 * Implements Log.LogMessage by asking BookDetailsFragment.positionsLogMessage for the text on each
 * message() call.
 */
package fi.selbenix.booklibraryui.fragments

import fi.selbenix.common.Log

class BookDetailsFragmentPositionsLogMessage : Log.LogMessage {
    override fun message(): String {
        return BookDetailsFragment.positionsLogMessage()
    }
}
