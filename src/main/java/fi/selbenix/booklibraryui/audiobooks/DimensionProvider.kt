/*
 * Caches the maximum audiobook cover height, in pixels, read from resources.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.content.Context

import fi.selbenix.booklibraryui.R

object DimensionProvider {
    var maxCoverHeight = 0
        private set
    fun configure(context: Context) {
        maxCoverHeight = context.resources.getDimension(R.dimen.audiobooksMaxCoverHeight).toInt()
    }
}
