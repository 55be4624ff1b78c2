/*
 * Reads the PodcastIdentifier stored under the "podcastid" key of a Bundle; a missing key yields
 * null, which callers must handle.
 */
package fi.selbenix.booklibraryui.fragments

import android.os.Bundle

import fi.selbenix.booklibraryui.feed.PodcastIdentifier

object BookDetailsFragmentPodcastIdReader 
{
    @JvmStatic
    fun readPodcastId(bundle: Bundle): PodcastIdentifier? {
        return bundle.getParcelable("podcastid", PodcastIdentifier::class.java)
    }
}
