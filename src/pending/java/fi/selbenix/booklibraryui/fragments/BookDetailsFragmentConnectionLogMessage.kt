package fi.selbenix.booklibraryui.fragments

import fi.selbenix.booklibraryui.audiobooks.PlaybackConnectionMonitor
import fi.selbenix.common.Log

// classId 0 gives the fragment's message; any other id gives the playback connection monitor's message.
class BookDetailsFragmentConnectionLogMessage(@JvmField val classId: Int) : Log.LogMessage {
    override fun message(): String {
        // classId is fixed at construction, so each instance always logs from the same source.
        when (classId) {
            0 -> return BookDetailsFragment.libraryLogMessage()
            else -> return PlaybackConnectionMonitor.connectionLogMessage()
        }
    }
}
