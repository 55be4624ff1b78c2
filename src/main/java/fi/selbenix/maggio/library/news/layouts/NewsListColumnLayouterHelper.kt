package fi.selbenix.maggio.library.news.layouts

import android.content.Context
import com.foreignpolicy.android.R
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.NewsListAdapter.ListItemType
import fi.selbenix.maggio.library.news.NewsListAdapter.NewsListItem
import fi.selbenix.maggio.library.news.NewsListAdapter.ViewType
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.model.NewsItemSection
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import fi.selbenix.maggio.library.news.styles.NewsListColumnsLayoutStyle

fun isFullWidthCellViewType(viewType: ViewType): Boolean {
    return viewType == ViewType.TOP_IMAGE ||
        viewType == ViewType.TOP_IMAGE_REDUCED_WIDTH ||
        viewType == ViewType.BIG_RIGHT_HALF_IMAGE ||
        viewType == ViewType.TOP_IMAGE_OVERLAY ||
        viewType == ViewType.RIGHT_IMAGE_OVERLAY ||
        viewType == ViewType.SECTION_HEADER ||
        viewType == ViewType.FEED_TITLE_HEADER ||
        viewType == ViewType.SMALL_ITEMS_LIST_HEADER ||
        viewType == ViewType.BIG_TEXT_ONLY ||
        viewType == ViewType.VISUAL_GROUP_ROW_BREAKER ||
        viewType == ViewType.FULL_WIDTH_TEXT ||
        viewType == ViewType.AD
}

fun shouldUseSingleColumnLayout(context: Context, newsListDisplayConfig: NewsListDisplayConfiguration): Boolean =
    context.resources.getBoolean(R.bool.m_use_single_column_in_news_list) ||
        newsListDisplayConfig.listLayoutColumnsStyle == NewsListColumnsLayoutStyle.SINGLE_COLUMN

fun viewTypesRequireAdditionalSpacing(currentViewTypeOrdinal: Int, nextViewTypeOrdinal: Int): Boolean {
    // Extra spacing closes a run of small list items, unless a header follows, since headers bring
    // their own spacing.
    return currentViewTypeOrdinal == ViewType.SMALL_LIST.ordinal &&
        nextViewTypeOrdinal != ViewType.SMALL_LIST.ordinal &&
        nextViewTypeOrdinal != ViewType.FEED_TITLE_HEADER.ordinal &&
        nextViewTypeOrdinal != ViewType.SECTION_HEADER.ordinal
}

internal fun additionalSpacingBetweenViewGroups(
    viewTypeOrdinal: Int,
    previousViewTypeOrdinal: Int,
    nextViewTypeOrdinal: Int,
    context: Context
): Int {
    // Spacing is only ever added on a row breaker, judged by the item before it and the item after
    // it.
    val requiresVerticalItemSpacing = viewTypeOrdinal == ViewType.VISUAL_GROUP_ROW_BREAKER.ordinal &&
        viewTypesRequireAdditionalSpacing(previousViewTypeOrdinal, nextViewTypeOrdinal)
    return if (requiresVerticalItemSpacing) {
        context.resources.getDimensionPixelSize(R.dimen.m_list_small_items_group_bottom_spacing)
    } else {
        0
    }
}

internal fun createDefaultSectionsFromItems(items: List<NewsItem>?): List<NewsItemSection>? {
    val newsItems = items ?: return null
    val sections: MutableList<NewsItemSection> = mutableListOf()
    val currentSectionNewsItems: MutableList<NewsItem> = mutableListOf()
    var currentSectionTitle: String? = null

    for (newsItem in newsItems) {
        when (newsItem.itemType) {
            NewsItem.NewsItemType.ARTICLE -> {
                // An ARTICLE item type is expected to be a NewsArticle. Any other class fails this
                // cast.
                val article = newsItem as NewsArticle
                if (currentSectionTitle != article.sectionTitle) {
                    // A change away from a null or empty title does not close a section, so
                    // untitled articles and leading ads merge into the next titled section. For
                    // example, [Ad, A("News"), A("News"), A("Sport")] gives "News" with [Ad, A,
                    // A], then "Sport" with [A].
                    if (!currentSectionTitle.isNullOrEmpty()) {
                        val section = NewsItemSection(
                            title = currentSectionTitle,
                            items = currentSectionNewsItems.toList()
                        )
                        sections.add(section)
                        currentSectionNewsItems.clear()
                    }
                    currentSectionTitle = article.sectionTitle
                }
                currentSectionNewsItems.add(newsItem)
            }

            NewsItem.NewsItemType.AD -> {
                currentSectionNewsItems.add(newsItem)
            }
        }
    }
    // Add last remaining list items as a section
    if (currentSectionNewsItems.isNotEmpty()) {
        // If no article ever had a title, this one section is named with an empty string.
        sections.add(NewsItemSection(currentSectionTitle ?: "", currentSectionNewsItems.toList()))
    }
    return sections.toList()
}

/**
 * Creates a list of news list items from a list of news items.
 * If news items are ads, they get their own ad cell.
 * If news items are articles, they are grouped into sections by their section title. Every section
 * after the first one starts with a section header when main section headers are shown.
 * A row breaker is added whenever the list layout style changes or a non-article item follows.
 * If few list small items with the same group title are following each other, a small list item
 * group header is added on a top of these grouped items.
 * @param items List of news items.
 * @return List of NewsListItems
 */
internal fun createListItems(
    items: List<NewsItem>?,
    feedTitle: String?,
    showMainSectionHeader: Boolean,
    articlesRearranger: (NewsItemSection) -> NewsItemSection
): List<NewsListItem> {
    // Filtering comes before sectioning, so articles with the NONE style cannot open or split a
    // section.
    val filteredItems = items.filterItems()
    val newsListItems: MutableList<NewsListItem> = mutableListOf()
    // Sections are based on the section titles
    // Only articles with a list layout style and ads are kept, then each section is passed to the rearranger
    val sections = createDefaultSectionsFromItems(filteredItems)?.map {
        val rearrangedSection = articlesRearranger(it)
        NewsItemSection(rearrangedSection.title, rearrangedSection.items)
    }

    if (feedTitle != null) {
        val newsListItem = NewsListItem(ListItemType.FEED_TITLE_HEADER, feedTitle)
        newsListItems.add(newsListItem)
    }

    sections?.forEachIndexed { index, newsItemSection ->
        if (index != 0 && showMainSectionHeader) {
            val newsListItem = NewsListItem(ListItemType.SECTION_HEADER, newsItemSection.title)
            newsListItems.add(newsListItem)
        }

        var previousArticleLayoutStyle = NewsListCellLayoutStyle.NONE
        var currentSubSectionTitle: String? = null

        for (item in newsItemSection.items) {
            // The first item of a section always gets a breaker, because filtered articles never
            // have the NONE style. Every ad also gets one.
            if (item !is NewsArticle || item.listLayoutStyleType != previousArticleLayoutStyle) {
                newsListItems.add(NewsListItem(ListItemType.VISUAL_GROUP_ROW_BREAKER, "line breaker"))
                // After a breaker, a repeated group title gets a fresh small-list header.
                currentSubSectionTitle = null
            }

            if (item is NewsArticle) {
                previousArticleLayoutStyle = item.listLayoutStyleType

                val itemSubSectionTitle = item.listGroupTitle
                if (itemSubSectionTitle != null && itemSubSectionTitle != currentSubSectionTitle) {
                    // Only small group items get a visible header. The title is still tracked for
                    // other styles, so a later small item with the same title gets no header until
                    // a breaker resets it.
                    if (item.listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM) {
                        val newsListItem = NewsListItem(ListItemType.SMALL_LIST_ITEMS_HEADER, itemSubSectionTitle)
                        newsListItems.add(newsListItem)
                    }
                    currentSubSectionTitle = itemSubSectionTitle
                }

                val newsListItem = NewsListItem(ListItemType.ARTICLE, item)
                newsListItems.add(newsListItem)
            } else if (item is NewsBannerAd) {
                // Resetting to NONE makes the article after an ad start a new row group, even when
                // its style matches the one before the ad.
                previousArticleLayoutStyle = NewsListCellLayoutStyle.NONE
                val newsListItem = NewsListItem(ListItemType.AD, item)
                newsListItems.add(newsListItem)
            }
        }
    }
    return newsListItems
}

fun List<NewsItem>?.filterItems(): List<NewsItem>? {
    if (this == null) {
        return null
    }
    return filter {
        when (it.itemType) {
            NewsItem.NewsItemType.ARTICLE -> (it as NewsArticle).listLayoutStyleType != NewsListCellLayoutStyle.NONE
            NewsItem.NewsItemType.AD -> true
        }
    }
}
