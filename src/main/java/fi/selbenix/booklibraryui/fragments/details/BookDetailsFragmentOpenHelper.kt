/*
 * Opens the matching details screen for a library entry in the current book library tab, choosing
 * the screen by the entry's runtime type. Shared books open book details by guid and kind, podcast
 * episodes open podcast details keyed by series and episode guids, and playlists open a playlist
 * fragment.
 */
package fi.selbenix.booklibraryui.fragments.details

import androidx.fragment.app.Fragment
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.feed.PodcastIdentifier
import fi.selbenix.booklibraryui.fragments.ActionBarUpdatingFragment
import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import fi.selbenix.booklibraryui.fragments.PlaylistFragment
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import fi.selbenix.booklibraryui.openFragmentInCurrentBookLibraryTab
import fi.selbenix.booklibraryui.playlists.PlaylistResponse
import fi.selbenix.common.Log

fun openDetailFragment(sourceFragment: Fragment, metadata: Metadata) {
    val detailFragment: ActionBarUpdatingFragment = when (metadata) {
        is SharedBookMetadata -> BookDetailsFragment.createBookDetailsFragment(metadata.guid, metadata.kind)
        is PodcastEpisode -> BookDetailsFragment.createPodcastDetailsFragment(
            PodcastIdentifier.SeriesAndEpisodeGuids(
                seriesGuid = metadata.seriesGuid,
                episodeGuid = metadata.guid
            )
        )
        is PlaylistResponse -> PlaylistFragment.create(metadata)
        else -> {
            Log.warn { "Unknown library entry type: $metadata" }
            // For any other type only a warning is logged and nothing is opened, so the user stays
            // on the source fragment.
            return
        }
    }

    sourceFragment.openFragmentInCurrentBookLibraryTab(detailFragment)
}
