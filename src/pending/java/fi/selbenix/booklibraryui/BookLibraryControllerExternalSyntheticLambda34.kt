/*
 * A Log.LogMessage whose text comes from a static BookLibraryController method, evaluated on each
 * call to message().
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.Log

class `BookLibraryController$$ExternalSyntheticLambda34` : Log.LogMessage {
    override fun `message`(): String = BookLibraryController.`$r8$lambda$g7dOh9Y9QXigNJzPXZHZ_vvQpZA`()
}
