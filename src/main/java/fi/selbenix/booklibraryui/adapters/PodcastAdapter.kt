/*
 * Renders a podcast detail list in a RecyclerView: one cover header with a title and an optional
 * description, then rows of episodes. The assigned PodcastViewModel supplies the items, and each
 * item's type ordinal serves as the view type, which onCreateViewHolder maps back to a Header or
 * an Episode holder. Binding reads the cover loader, the default cover size and the play-icon flag
 * afresh on every call. Taps on an episode row or on its cover are pushed as PodcastListEvent
 * values through a subject that callers observe via listener.
 */
package fi.selbenix.booklibraryui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.bookscommon.UiUtils
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailCoverHeaderBinding
import fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailMusicItemBinding
import fi.selbenix.booklibraryui.fragments.inflateTitleAuthorView
import fi.selbenix.booklibraryui.fragments.removeTopMarginFromTopContainer
import fi.selbenix.booklibraryui.fragments.setTitleAuthorStrings
import fi.selbenix.booklibraryui.imageloading.CoverImageLoading
import fi.selbenix.booklibraryui.viewmodel.PodcastViewModel
import fi.selbenix.booklibraryui.viewmodel.PodcastViewModelItem
import fi.selbenix.common.IntSize
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

class PodcastAdapter(private val inflater: LayoutInflater) : RecyclerView.Adapter<PodcastViewHolder>() {

    var viewModel: PodcastViewModel? = null
        set(value) {
            // Assigning a new model redraws every row, so even a model with the same items
            // triggers a full rebind.
            field = value
            notifyDataSetChanged()
        }

    private val bigCoverWidth = inflater.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_book_detail_cover_width)
    private val smallCoverSize = inflater.context.resources.getDimensionPixelSize(R.dimen.booklibraryui_detail_music_cover_size)
    private val trackItemPadding = inflater.context.resources.getDimensionPixelSize(R.dimen.audiobooksSmallPadding)

    private val listenerSubject: PublishSubject<PodcastListEvent> = PublishSubject.create()
    /**
     * Exposed as a plain Observable so only the adapter can emit events.
     */
    val listener: Observable<PodcastListEvent> = listenerSubject

    override fun getItemCount(): Int {
        return viewModel?.items?.size ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        return viewModel?.items?.let {
            // The ordinal must stay in step with Type.values() in onCreateViewHolder; the -1
            // fallback is not reached while there is no model, because the item count is then 0.
            it[position].type.ordinal
        } ?: -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PodcastViewHolder {
        return when (PodcastViewModelItem.Type.values()[viewType]) {
            PodcastViewModelItem.Type.HEADER -> {
                val binding = BooklibraryuiDetailCoverHeaderBinding.inflate(inflater, parent, false)
                inflateTitleAuthorView(inflater, binding)
                PodcastViewHolder.Header(binding)
            }
            PodcastViewModelItem.Type.EPISODE -> {
                val binding = BooklibraryuiDetailMusicItemBinding.inflate(inflater, parent, false)
                binding.root.setPadding(trackItemPadding, 0, trackItemPadding, 0)
                PodcastViewHolder.Episode(binding)
            }
        }
    }

    override fun onBindViewHolder(holder: PodcastViewHolder, position: Int) {
        // With no model or no cover loader, binding returns early and the holder keeps whatever it
        // showed before.
        val viewModel = viewModel ?: return
        val coverImageLoading = coverImageLoading ?: return

        when (val item = viewModel.items[position]) {
            is PodcastViewModelItem.Header -> {
                holder as PodcastViewHolder.Header
                // Keep the default cover aspect ratio, scaled to the big cover width
                val coverSize = defaultCoverSize?.let {
                    // For example, a big cover width of 300 px and a default size of 200x300 give
                    // a ratio of 1.5 and a cover of 300x450; without a default size the cover is a
                    // 300x300 square.
                    val ratio = bigCoverWidth.toFloat() / it.width
                    IntSize(bigCoverWidth, (it.height * ratio).toInt())
                } ?: IntSize(bigCoverWidth, bigCoverWidth)

                holder.binding.bookDetailsCover.apply {
                    layoutParams.width = coverSize.width
                    layoutParams.height = coverSize.height
                }

                // Only the computed width is passed, with 0 as the second size argument, unlike
                // the episode covers, which pass both dimensions.
                coverImageLoading.loadCover(
                    item.coverUrl,
                    holder.binding.bookDetailsCover,
                    coverSize.width,
                    0,
                    placeholder = R.drawable.audiobooks_missing_cover
                )
                setTitleAuthorStrings(holder.binding, item.title.ifNotNullOrBlank(), null)
                holder.binding.removeTopMarginFromTopContainer()
                holder.binding.booklibraryuiDetailDownloadReviewContainer.visibility = View.GONE

                holder.binding.booklibraryuiDetailHeaderDescription.apply {
                    // HTML text wins over plain text; if hasDescription is true but both strings
                    // are blank, no text is set and the view is still shown.
                    if (item.hasDescription) {
                        when {
                            !item.htmlDescription.isNullOrBlank() -> UiUtils.setHtmlText(this, item.htmlDescription)
                            !item.description.isNullOrBlank() -> UiUtils.setTextWithAutoLinks(this, item.description)
                        }
                        visibility = View.VISIBLE
                    } else {
                        visibility = View.GONE
                    }
                }
            }
            is PodcastViewModelItem.Episode -> {
                holder as PodcastViewHolder.Episode

                // A completed episode's title is wrapped in a localized string resource that takes
                // the title as its argument.
                holder.binding.booklibraryuiDetailMusicItemTitle.text = if (item.isCompleted) {
                    holder.binding.root.context.getString(R.string.booklibraryui_podcast_episode_completed, item.title)
                } else {
                    item.title
                }
                holder.binding.booklibraryuiDetailMusicItemArtist.text = item.description
                // Only the row with index 0 shows the top divider, so the list gets a single rule
                // above its first episode.
                holder.binding.booklibraryuiDetailMusicItemTopDivider.visibility = if (item.index == 0) View.VISIBLE else View.GONE

                coverImageLoading.loadCover(
                    item.coverInfo?.url,
                    holder.binding.booklibraryuiDetailMusicItemCover,
                    smallCoverSize,
                    smallCoverSize,
                    placeholder = R.drawable.audiobooks_missing_cover
                )

                // PLAYING and PAUSED look the same here: both hide the play icon and show the
                // playing indicator, while NONE shows the play icon only when the resource flag
                // allows it.
                when (item.playerState) {
                    PodcastViewModelItem.PlayerState.NONE -> {
                        holder.binding.booklibraryuiDetailMusicItemPlay.visibility = if (showEpisodePlayIcon) View.VISIBLE else View.GONE
                        holder.binding.booklibraryuiDetailMusicItemPlaying.visibility = View.GONE
                    }
                    PodcastViewModelItem.PlayerState.PLAYING,
                    PodcastViewModelItem.PlayerState.PAUSED -> {
                        holder.binding.booklibraryuiDetailMusicItemPlay.visibility = View.GONE
                        holder.binding.booklibraryuiDetailMusicItemPlaying.visibility = View.VISIBLE
                    }
                }

                // Listeners are replaced on every bind so that a recycled row reports the item it
                // currently shows, not the item bound to it earlier.
                holder.binding.root.setOnClickListener {
                    listenerSubject.onNext(PodcastListEvent.ItemClicked(item.guid, item.seriesGuid))
                }

                holder.binding.booklibraryuiDetailMusicItemCoverContainer.setOnClickListener {
                    listenerSubject.onNext(PodcastListEvent.ItemCoverClicked(item.episode, item.startPosition))
                }
            }
        }
    }

    /**
     * Fetched from Provider on each access, so a loader that is not yet available makes
     * onBindViewHolder skip rows.
     */
    private val coverImageLoading: CoverImageLoading?
        get() = Provider.coverImageLoading.get()

    private val defaultCoverSize: IntSize?
        get() = Provider.bookLibraryController.get()?.uiConfiguration?.defaultCoverSize

    private val showEpisodePlayIcon: Boolean
        get() = inflater.context?.resources?.getBoolean(R.bool.booklibraryui_show_podcast_episode_play_icon) ?: false
}
