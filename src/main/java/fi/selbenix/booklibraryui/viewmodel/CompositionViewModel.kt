package fi.selbenix.booklibraryui.viewmodel

import fi.selbenix.booklibraryui.feed.CompositionMember
import fi.selbenix.booklibraryui.feed.CompositionModel
import fi.selbenix.booklibraryui.feed.PodcastEpisode
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid

/**
 * The rows of a composition screen (Featured, Music, Podcasts or a category), built from the
 * composition's members in order: a title row and a horizontal row of covers for a horizontal
 * member, a title row and one grid item per book for a vertical member, and one podcast row for a
 * member listing podcast episodes when podcast rows are wanted.
 */
data class CompositionViewModel(
    val composition: CompositionModel.Composition,
    val items: List<Item>,
) {
    sealed class Item {
        enum class Type {
            /** The featured screen's header (the host's logo view). */
            HEADER,
            /** A row title, with "show all" when the row is a whole book list. */
            TITLE,
            /** A horizontally scrolling row of covers. */
            BOOK_ROW,
            /** One book of a vertical member, laid out in the grid. */
            INLINE_BOOK,
            /** A podcast series or podcast group. */
            PODCAST,
        }

        abstract val type: Type

        object Header : Item() {
            override val type: Type get() = Type.HEADER
        }

        /** [bookListName] is set when the title opens the whole book list. */
        data class Title(val title: String, val bookListName: String?) : Item() {
            override val type: Type get() = Type.TITLE
        }

        data class BookRow(val books: List<Metadata>) : Item() {
            override val type: Type get() = Type.BOOK_ROW
        }

        data class InlineBook(val metadata: Metadata) : Item() {
            override val type: Type get() = Type.INLINE_BOOK
        }

        /**
         * Opens the series [podcastGuid] when all the listed episodes belong to one series, or
         * else the listed items ([books]). [index] counts podcast rows, for alternate colours.
         */
        data class Podcast(
            val title: String,
            val subtitle: String?,
            val cover: Metadata,
            val books: List<Guid>?,
            val podcastGuid: Guid?,
            val index: Int,
        ) : Item() {
            override val type: Type get() = Type.PODCAST
        }
    }

    companion object {
        fun fromComposition(
            compositionModel: CompositionModel,
            isPodcasts: Boolean,
            showLogo: Boolean,
        ): CompositionViewModel = fromComposition(compositionModel, null, isPodcasts, showLogo)

        /**
         * [recommendations] fills the members that ask for recommendations; such a member shows
         * nothing until they arrive.
         */
        fun fromComposition(
            compositionModel: CompositionModel,
            recommendations: Map<CompositionMember, List<RecommendationsWithMetadata>>?,
            isPodcasts: Boolean,
            showLogo: Boolean,
        ): CompositionViewModel {
            val items = mutableListOf<Item>()
            if (showLogo) {
                items += Item.Header
            }
            var podcastIndex = 0
            compositionModel.composition.members.forEach { member ->
                if (member.hasRecommendations) {
                    recommendations?.get(member).orEmpty().forEach { list ->
                        val books = list.items.filter { isPodcasts || !it.isPodcast }
                        if (books.isNotEmpty()) {
                            items += Item.Title(list.title, null)
                            items += Item.BookRow(books)
                        }
                    }
                    return@forEach
                }

                val bookListName = member.bookListName ?: return@forEach
                val allBooks = compositionModel.bookListBooks(bookListName) ?: return@forEach
                val bookList = compositionModel.bookLists.find { it.name == bookListName }
                val title = member.title ?: bookList?.displayName ?: bookListName

                if (allBooks.isNotEmpty() && allBooks.all { it.isPodcast }) {
                    // Podcast items become one podcast row, or are left out of screens that do
                    // not show podcasts.
                    if (isPodcasts) {
                        items += podcastItem(title, allBooks, bookList?.books ?: allBooks.map { it.guid }, podcastIndex++)
                    }
                    return@forEach
                }

                val books = allBooks.filter { isPodcasts || !it.isPodcast }
                if (books.isEmpty()) return@forEach
                items += Item.Title(title, bookListName)
                when (member.style) {
                    CompositionMember.Style.HORIZONTAL -> items += Item.BookRow(books)
                    CompositionMember.Style.VERTICAL -> books.forEach { items += Item.InlineBook(it) }
                }
            }
            return CompositionViewModel(compositionModel.composition, items)
        }

        private fun podcastItem(title: String, books: List<Metadata>, guids: List<Guid>, index: Int): Item.Podcast {
            val seriesGuids = books.map { (it as? PodcastEpisode)?.seriesGuid }.distinct()
            val seriesGuid = seriesGuids.singleOrNull()
            return if (seriesGuid != null) {
                val first = books.first() as PodcastEpisode
                Item.Podcast(
                    title = first.seriesTitle ?: title,
                    subtitle = first.author,
                    cover = first,
                    books = null,
                    podcastGuid = seriesGuid,
                    index = index,
                )
            } else {
                Item.Podcast(
                    title = title,
                    subtitle = books.firstNotNullOfOrNull { it.authorOrArtist },
                    cover = books.first(),
                    books = guids,
                    podcastGuid = null,
                    index = index,
                )
            }
        }
    }
}
