/*
 * Shows the playback settings of one album in two steps: a list with one row per setting and its
 * current value, then, after a tap, a single-choice list of that setting's values. The settings
 * are read from the store once per show call, and each pick stores a copy of that snapshot with
 * one field changed. The three name functions turn enum values into the texts of both lists.
 */
package fi.selbenix.booklibraryui.settings

import android.app.AlertDialog
import android.content.Context
import fi.selbenix.booklibraryui.R
import fi.selbenix.common.Guid

/**
 * The playback settings of one album (a podcast series): a dialog listing its play order, the
 * episodes shown and whether the next episode plays automatically; a tap on a row asks for that
 * setting's value, which [store] keeps for [albumId].
 */
internal class AlbumPlaybackSettingsDialog(
    private val context: Context,
    private val store: AlbumPlaybackSettingsStore,
    private val albumId: Guid,
) {
    fun show() {
        // All three pickers share this snapshot. A pick writes back the other two fields as they
        // were here, even if the store changed meanwhile.
        val settings = store.get(albumId)
        val rows = arrayOf(
            context.getString(R.string.booklibraryui_album_settings_play_order, playOrderName(settings.playOrder)),
            context.getString(R.string.booklibraryui_album_settings_visibility, visibilityName(settings.episodeVisibility)),
            context.getString(R.string.booklibraryui_album_settings_play_next, playNextName(settings.playNextEpisodeAutomatically)),
        )
        AlertDialog.Builder(context)
            .setTitle(R.string.booklibraryui_album_settings_title)
            .setItems(rows) { _, row ->
                when (row) {
                    // The row index follows the order of the rows array: 0 is play order, 1 is
                    // visibility and any other index is play-next, so the two must change
                    // together.
                    0 -> choose(AlbumPlaybackSettings.PlayOrder.entries, settings.playOrder, ::playOrderName) {
                        settings.copy(playOrder = it)
                    }
                    1 -> choose(AlbumPlaybackSettings.EpisodeVisibility.entries, settings.episodeVisibility, ::visibilityName) {
                        settings.copy(episodeVisibility = it)
                    }
                    else -> choose(AlbumPlaybackSettings.PlayNextEpisodeAutomatically.entries, settings.playNextEpisodeAutomatically, ::playNextName) {
                        settings.copy(playNextEpisodeAutomatically = it)
                    }
                }
            }
            .show()
    }

    /** Asks for one of [values] ([current] checked) and stores the settings [changed] makes of the answer. */
    private fun <T> choose(values: List<T>, current: T, name: (T) -> String, changed: (T) -> AlbumPlaybackSettings) {
        // The checked row is values.indexOf(current), for example 1 for Inverted in [Normal,
        // Inverted]. A value that is not in the list gives -1, and no row is checked.
        AlertDialog.Builder(context)
            .setTitle(R.string.booklibraryui_album_settings_title)
            .setSingleChoiceItems(values.map(name).toTypedArray(), values.indexOf(current)) { dialog, index ->
                store.set(albumId, changed(values[index]))
                // The value is stored before the dialog closes. Closing the dialog without a tap
                // stores nothing.
                dialog.dismiss()
            }
            .show()
    }

    /**
     * The when has no else branch, so a new enum entry must get a string here before this
     * compiles. The same holds for the two name functions below.
     */
    private fun playOrderName(value: AlbumPlaybackSettings.PlayOrder): String = context.getString(
        when (value) {
            AlbumPlaybackSettings.PlayOrder.Normal -> R.string.booklibraryui_album_settings_play_order_normal
            AlbumPlaybackSettings.PlayOrder.Inverted -> R.string.booklibraryui_album_settings_play_order_inverted
        }
    )

    private fun visibilityName(value: AlbumPlaybackSettings.EpisodeVisibility): String = context.getString(
        when (value) {
            AlbumPlaybackSettings.EpisodeVisibility.All -> R.string.booklibraryui_album_settings_visibility_all
            AlbumPlaybackSettings.EpisodeVisibility.Unplayed -> R.string.booklibraryui_album_settings_visibility_unplayed
            AlbumPlaybackSettings.EpisodeVisibility.Played -> R.string.booklibraryui_album_settings_visibility_played
            AlbumPlaybackSettings.EpisodeVisibility.Downloaded -> R.string.booklibraryui_album_settings_visibility_downloaded
        }
    )

    private fun playNextName(value: AlbumPlaybackSettings.PlayNextEpisodeAutomatically): String = context.getString(
        when (value) {
            AlbumPlaybackSettings.PlayNextEpisodeAutomatically.Enabled -> R.string.booklibraryui_album_settings_play_next_enabled
            AlbumPlaybackSettings.PlayNextEpisodeAutomatically.Disabled -> R.string.booklibraryui_album_settings_play_next_disabled
        }
    )
}
