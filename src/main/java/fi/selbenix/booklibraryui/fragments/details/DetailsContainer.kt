/*
 * Fills a container with label and value rows describing a book or one of its tracks.
 * populateDetails builds DetailItem entries, mostly from SharedBookMetadata fields, and appends
 * one or two publication-date items. It then drops entries that have no value, groups the rest
 * into rows of one or two, and inflates a detail-item layout for each row. The container is
 * cleared first and hidden when nothing is left to show.
 */
package fi.selbenix.booklibraryui.fragments.details

import android.annotation.SuppressLint
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.audiobooks.DurationFormatter
import fi.selbenix.booklibraryui.databinding.BooklibraryuiBookDetailItemBinding
import fi.selbenix.booklibraryui.extensions.formatDuration
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import fi.selbenix.common.Guid

@SuppressLint("InflateParams")
internal fun populateDetails(
    detailsContainer: ViewGroup,
    metadata: Metadata,
    audioItemGuid: Guid?,
    mode: DetailListMode,
) {
    // Clearing first keeps repeated calls from stacking rows; if the context is missing, the
    // function stops and leaves the container empty.
    detailsContainer.removeAllViews()

    val context = detailsContainer.context ?: return
    val now = System.currentTimeMillis()
    val sharedBookMetadata = metadata as? SharedBookMetadata

    // With a track guid on shared metadata, the track's own duration is used; if no track matches,
    // duration stays null rather than falling back to audioDuration.
    val duration = if (sharedBookMetadata != null && audioItemGuid != null) {
        sharedBookMetadata.audioItem(audioItemGuid)?.duration
    } else {
        metadata.audioDuration
    }

    val publisher = DetailItem(
        title = context.getString(R.string.booklibraryui_publisher),
        value = sharedBookMetadata?.publisherName
    )
    val language = DetailItem(
        title = context.getString(R.string.booklibraryui_language),
        value = sharedBookMetadata?.extraMetadata?.language
    )
    val pageCount = DetailItem(
        title = context.getString(R.string.booklibraryui_page_count),
        value = sharedBookMetadata?.extraMetadata?.pageCount?.toString()
    )
    val category = DetailItem(
        title = context.getString(R.string.booklibraryui_category),
        value = sharedBookMetadata?.extraMetadata?.category
    )
    val narrator = DetailItem(
        title = context.getString(R.string.booklibraryui_audiobook_narrator),
        value = sharedBookMetadata?.extraMetadata?.audiobookNarrator
    )
    val length = DetailItem(
        title = context.getString(R.string.booklibraryui_audiobook_length),
        value = DurationFormatter.formatDuration(context, duration),
        accessibilityValue = duration?.let {
            DurationFormatter.accessibilityFormatSeconds(context.resources, it)
        }
    )
    // Composer, lyricist and arranger need both a track guid and shared metadata that contains a
    // matching audio item.
    val composer = DetailItem(
        context.getString(R.string.booklibraryui_track_composed_by),
        audioItemGuid?.let { sharedBookMetadata?.audioItem(it) }?.composedBy
    )
    val lyricist = DetailItem(
        context.getString(R.string.booklibraryui_track_lyrics_by),
        audioItemGuid?.let { sharedBookMetadata?.audioItem(it) }?.lyricsBy
    )
    val arranger = DetailItem(
        context.getString(R.string.booklibraryui_track_arranged_by),
        audioItemGuid?.let { sharedBookMetadata?.audioItem(it) }?.arrangedBy
    )
    val translator = DetailItem(
        context.getString(R.string.booklibraryui_translator),
        sharedBookMetadata?.extraMetadata?.translation
    )
    val originalPublicationDate = DetailItem(
        context.getString(R.string.booklibraryui_original_publication_date),
        sharedBookMetadata?.extraMetadata?.originalPublicationDate
    )

    // This list order is the on-screen order, and the date items are appended after it.
    val basicItems = listOf(
        publisher,
        language,
        pageCount,
        category,
        narrator,
        length,
        composer,
        lyricist,
        arranger,
        translator,
        originalPublicationDate
    )

    // A single combined date item is produced when either the base date or the audio date is
    // missing, or when both have the same timestamp. Separate audiobook and ebook items are
    // produced only when both dates exist and differ.
    val dates = when {
        metadata.publicationDate == null || sharedBookMetadata?.audioPublicationDate == null -> {
            // A missing date counts as 0L, so it is treated as past and gets the published title.
            val title = if (now >= (metadata.publicationDate?.time ?: 0L)) {
                context.getString(R.string.booklibraryui_published_year)
            } else {
                context.getString(R.string.booklibraryui_upcoming_publication_date)
            }
            // Without a full publication date, the value falls back to the published year from
            // extra metadata, and no long date is available for the content description.
            val shortDate = metadata.publicationDate?.let { DateFormat.getDateFormat(context).format(it) }
                ?: sharedBookMetadata?.extraMetadata?.publishedYear
            val longDate = metadata.publicationDate?.let { DateFormat.getLongDateFormat(context).format(it) }
            listOf(
                DetailItem(
                    title = title,
                    value = shortDate,
                    accessibilityValue = longDate
                )
            )
        }
        // Reaching this branch means both dates are non-null, so sharedBookMetadata is known to be
        // non-null here.
        metadata.publicationDate?.time == sharedBookMetadata.audioPublicationDate?.time -> {
            val title = if (now >= (metadata.publicationDate?.time ?: 0L)) {
                context.getString(R.string.booklibraryui_published_year)
            } else {
                context.getString(R.string.booklibraryui_upcoming_publication_date)
            }
            val shortDate = metadata.publicationDate?.let { DateFormat.getDateFormat(context).format(it) }
                ?: sharedBookMetadata.extraMetadata?.publishedYear
            val longDate = metadata.publicationDate?.let { DateFormat.getLongDateFormat(context).format(it) }
            listOf(
                DetailItem(
                    title = title,
                    value = shortDate,
                    accessibilityValue = longDate
                )
            )
        }
        else -> {
            // For example, with an ebook date last year and an audio date next month, the
            // audiobook item gets the upcoming-audiobook title and the ebook item gets the ebook
            // title, and the audiobook row comes first.
            val audiobookTitle = if (now >= (sharedBookMetadata.audioPublicationDate?.time ?: 0L)) {
                context.getString(R.string.booklibraryui_audiobook_publication_date)
            } else {
                context.getString(R.string.booklibraryui_upcoming_audiobook_publication_date)
            }
            val audiobookShortDate =
                sharedBookMetadata.audioPublicationDate?.let { DateFormat.getDateFormat(context).format(it) }
            val audiobookLongDate =
                sharedBookMetadata.audioPublicationDate?.let { DateFormat.getLongDateFormat(context).format(it) }

            val audiobook = DetailItem(
                title = audiobookTitle,
                value = audiobookShortDate,
                accessibilityValue = audiobookLongDate
            )

            val ebookTitle = if (now >= (metadata.publicationDate?.time ?: 0L)) {
                context.getString(R.string.booklibraryui_ebook_publication_date)
            } else {
                context.getString(R.string.booklibraryui_upcoming_ebook_publication_date)
            }
            val ebookShortDate = metadata.publicationDate?.let { DateFormat.getDateFormat(context).format(it) }
            val ebookLongDate = metadata.publicationDate?.let { DateFormat.getLongDateFormat(context).format(it) }

            val ebook = DetailItem(
                title = ebookTitle,
                value = ebookShortDate,
                accessibilityValue = ebookLongDate
            )

            listOf(audiobook, ebook)
        }
    }

    val allItems = basicItems + dates
    // Items whose value is null or empty are dropped, so unset fields never produce a blank row.
    val names = allItems.filter { !it.value.isNullOrEmpty() }
    detailsContainer.isVisible = names.isNotEmpty()

    // Each pair is one row: first fills the left column, and second fills the right column or is
    // null for a single-item row.
    val pairs = mutableListOf<Pair<DetailItem, DetailItem?>>()

    for (name in names) {
        val currentLastElement = pairs.lastOrNull()
        // Outside SINGLE mode, an item fills the free right slot of the last row, so items A, B
        // and C give (A, B) and (C, null). SINGLE mode gives three rows with empty right slots.
        if (currentLastElement != null && currentLastElement.second == null && mode != DetailListMode.SINGLE) {
            pairs[pairs.size - 1] = currentLastElement.first to name
        } else {
            pairs.add(name to null)
        }
    }

    val inflater = LayoutInflater.from(context) ?: return

    for (pair in pairs) {
        // Each row is inflated without a parent, which the InflateParams suppression covers, and
        // is then attached with addView.
        val detailsItem = BooklibraryuiBookDetailItemBinding.inflate(inflater)
        detailsItem.bookDetailLeftTitle.text = pair.first.title
        detailsItem.bookDetailLeftDescription.text = pair.first.value
        // The content description is overridden only when an accessibility value exists; otherwise
        // the freshly inflated view keeps its default.
        pair.first.accessibilityValue?.let {
            detailsItem.bookDetailLeftDescription.contentDescription = it
        }
        if (pair.second != null) {
            detailsItem.bookDetailRightTitle.text = pair.second?.title
            detailsItem.bookDetailRightDescription.text = pair.second?.value
            pair.second?.accessibilityValue?.let {
                detailsItem.bookDetailRightDescription.contentDescription = it
            }
        } else {
            // A single-item row hides the whole right column, so its empty title and value take no
            // space.
            detailsItem.bookDetailContainerRight.isVisible = false
        }
        detailsContainer.addView(detailsItem.root)
    }
}
