package fi.selbenix.booklibraryui.controllers

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.core.view.isVisible
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.AudiobookPlayer
import fi.selbenix.booklibraryui.audiobooks.PlayerEventListener
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailMusicItemBinding
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.metadata.BookMetadata
import fi.selbenix.common.Guid
import fi.selbenix.common.IntSize
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * The track list of an album on the details screen: one row per audio item with its cover, title
 * and artist. A tap on a cover asks to play from that track ([didClickCover]), a tap elsewhere on
 * the row to show the track ([didClickItem]). The track the player is playing is marked.
 */
class DetailSongListController : PlayerEventListener {
    private val didClickCoverSubject = PublishSubject.create<Guid>()
    private val didClickItemSubject = PublishSubject.create<Guid>()

    val didClickCover: Observable<Guid> = didClickCoverSubject
    val didClickItem: Observable<Guid> = didClickItemSubject

    private var albumGuid: Guid? = null
    private val rows = mutableListOf<Pair<Guid, BooklibraryuiDetailMusicItemBinding>>()

    fun populateSongs(
        container: ViewGroup,
        metadata: BookMetadata,
        coverSize: IntSize,
        resources: Resources,
        inflater: LayoutInflater,
        player: AudiobookPlayer?,
        coverInfoProvider: CoverInfoProvider?,
    ) {
        container.removeAllViews()
        rows.clear()
        albumGuid = metadata.guid
        val items = metadata.audioItems.orEmpty()
        container.isGone = items.isEmpty()
        val coverImageLoading = Provider.coverImageLoading.get()
        // The row's cover is as wide as its frame, with the cover's aspect ratio.
        val coverWidth = resources.getDimensionPixelSize(R.dimen.booklibraryui_detail_music_item_cover_size)
        val coverHeight = if (coverSize.width > 0) coverWidth * coverSize.height / coverSize.width else coverWidth
        items.forEachIndexed { index, item ->
            val row = BooklibraryuiDetailMusicItemBinding.inflate(inflater, container, true)
            row.booklibraryuiDetailMusicItemTopDivider.isGone = index == 0
            row.booklibraryuiDetailMusicItemTitle.text = item.title ?: metadata.title
            val artist = item.artist ?: metadata.artist
            row.booklibraryuiDetailMusicItemArtist.text = artist
            row.booklibraryuiDetailMusicItemArtist.isGone = artist.isNullOrEmpty()
            row.booklibraryuiDetailMusicItemPlay.setImageResource(R.drawable.audiobooks_play_arrow)
            row.booklibraryuiDetailMusicItemPlaying.setImageResource(R.drawable.audiobooks_pause)
            // A track of a playlist shows its own album's cover; the album's tracks show the album's.
            val coverUrl = coverInfoProvider?.coverInfoForTrack(item.guid)?.url ?: metadata.coverUrl
            coverImageLoading?.loadCover(coverUrl, row.booklibraryuiDetailMusicItemCover, coverWidth, coverHeight)
            row.booklibraryuiDetailMusicItemCoverContainer.setOnClickListener { didClickCoverSubject.onNext(item.guid) }
            row.root.setOnClickListener { didClickItemSubject.onNext(item.guid) }
            rows.add(item.guid to row)
        }
        updatePlaying(player?.takeIf { it.guid == metadata.guid && it.isPlaying }?.currentTocEntry?.guid)
    }

    override fun onPlaybackStateChanged(audiobookPlayer: AudiobookPlayer, state: PlayerEventListener.State) {
        if (audiobookPlayer.guid != albumGuid) return
        val playing = if (state == PlayerEventListener.State.PLAYING) audiobookPlayer.currentTocEntry?.guid else null
        updatePlaying(playing)
    }

    private fun updatePlaying(playingGuid: Guid?) {
        rows.forEach { (guid, row) ->
            val isPlaying = guid == playingGuid
            row.booklibraryuiDetailMusicItemPlaying.isVisible = isPlaying
            row.booklibraryuiDetailMusicItemPlay.isGone = isPlaying
        }
    }
}
