/*
 * Turns a NewsFeed into RecyclerView rows. setContentWithResponse has the layouter expand
 * feed.items (the articles with the slot-less banner ads among them) into NewsListItems.
 * getItemViewType maps each row's ListItemType to a ViewType, and onCreateViewHolder builds the
 * view from that ordinal: an inflated layout, a zero-height spacer or an empty ad container.
 * onBindViewHolder then fills the view by row type, with styles sized by the width of the attached
 * RecyclerView. onViewRecycled releases the image requests, ad views and click listeners that
 * binding set up.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.layouts.NewsListColumnLayouter
import fi.selbenix.maggio.library.news.styles.NewsListCellStyleFactory
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * The rows of a news list: the feed's articles laid out by [layouter] (with its headers and row
 * breakers), styled by [cellStyleFactory], their list images loaded by [imageLoaderFactory], and
 * banner ads from [bannerAdViewProvider]. A tap on an article goes to [onArticleClick].
 */
class NewsListAdapter(
    private val context: Context,
    private val cellStyleFactory: NewsListCellStyleFactory,
    private val onArticleClick: (NewsArticle) -> Unit,
    private val layouter: NewsListColumnLayouter,
    private val imageLoaderFactory: NewsFeedFrontImageLoaderFactory,
    private val bannerAdViewProvider: FrontSectionBannerAdViewProvider?,
) : RecyclerView.Adapter<NewsListAdapter.ViewHolder>() {

    /** The cell types of the list; the ordinal is the RecyclerView view type. */
    enum class ViewType(val layout: Int?) {
        /**
         * These two entries share a layout but are separate view types, so their holders are
         * pooled apart and the style factory receives different types.
         */
        TOP_IMAGE(R.layout.m_list_item_news_big_image_top),
        TOP_IMAGE_REDUCED_WIDTH(R.layout.m_list_item_news_big_image_top),
        BIG_RIGHT_HALF_IMAGE(R.layout.m_list_item_news_big_right_image),
        BIG_TEXT_ONLY(R.layout.m_list_item_news_big_text_only),
        TOP_IMAGE_OVERLAY(R.layout.m_list_item_news_image_top_overlay),
        RIGHT_IMAGE_OVERLAY(R.layout.m_list_item_news_image_right_overlay),
        SMALL_TOP_IMAGE(R.layout.m_list_item_news_image_top),
        SMALL_LEFT_RIGHT_IMAGE(R.layout.m_list_item_news_image_left_right),
        SMALL_LIST(R.layout.m_list_item_news_small_list),
        FULL_WIDTH_TEXT(R.layout.m_list_item_news_full_width_text),
        SECTION_HEADER(R.layout.m_list_item_news_header),
        FEED_TITLE_HEADER(R.layout.m_list_item_news_feed_title_header),
        SMALL_ITEMS_LIST_HEADER(R.layout.m_list_item_news_small_list_header),
        /**
         * Entries with a null layout are built in code by onCreateViewHolder; any other entry must
         * have a layout or the !! there throws.
         */
        VISUAL_GROUP_ROW_BREAKER(null),
        AD(null),
    }

    /**
     * The row kinds the layouter emits; all but ARTICLE map one to one to a ViewType in
     * viewTypeOf.
     */
    enum class ListItemType {
        FEED_TITLE_HEADER,
        SECTION_HEADER,
        VISUAL_GROUP_ROW_BREAKER,
        SMALL_LIST_ITEMS_HEADER,
        ARTICLE,
        AD,
    }

    /** One row: [item] is the header text for headers, a [NewsArticle] or a [NewsBannerAd]. */
    class NewsListItem(val type: ListItemType, val item: Any)

    /**
     * Every id is looked up once and is null when the inflated layout lacks it, so one holder
     * class serves all cell types.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView? = view.findViewById(R.id.m_news_title)
        val image: ImageView? = view.findViewById(R.id.m_news_image)
        val background: View? = view.findViewById(R.id.m_news_visual_background)
        /**
         * Header layouts use different title ids, so the first one found wins.
         */
        val headerTitle: TextView? = view.findViewById(R.id.m_news_list_header_title)
            ?: view.findViewById(R.id.m_news_list_feed_header_title)
            ?: view.findViewById(R.id.m_list_group_title)
        /**
         * These views are hidden on every article bind, because this adapter fills only title,
         * image and background.
         */
        val hiddenWithoutContent: List<View> = listOf(
            R.id.m_news_summary, R.id.m_news_date, R.id.m_news_kicker_container, R.id.m_news_kicker,
            R.id.m_news_byline, R.id.m_news_date_wide_no_access, R.id.m_news_no_access_indicator,
            R.id.m_news_no_access_indicator_wide, R.id.m_news_text_status_label,
        ).mapNotNull { view.findViewById(it) }
    }

    /** The rows shown now; null before the first feed. */
    var listItems: List<NewsListItem>? = null
        private set

    /**
     * Set only while attached; bindArticle passes its width to the style factory, and 0 when it is
     * null.
     */
    private var recyclerView: RecyclerView? = null

    /**
     * Subscribers hear only the events emitted after they subscribe.
     */
    private val visibleViewsChangedPublisher = PublishSubject.create<Unit>()

    /** Emits whenever a row comes on or goes off screen. */
    val visibleViewsChanged: Observable<Unit>
        get() = visibleViewsChangedPublisher

    /** Shows the articles (and ad slots) of [feed]. */
    fun setContentWithResponse(feed: NewsFeed) {
        // The layouter adds the headers and row breakers around the items; notifyDataSetChanged
        // rebinds every row because positions can all shift.
        listItems = layouter.createListItems(feed.items, null)
        notifyDataSetChanged()
    }

    /** The article of the row at [position]; null for other rows or outside the list. */
    fun articleAt(position: Int): NewsArticle? {
        // getOrNull turns out-of-range positions, such as RecyclerView.NO_POSITION (-1), into null
        // instead of throwing.
        val item = listItems?.getOrNull(position) ?: return null
        return if (item.type == ListItemType.ARTICLE) item.item as? NewsArticle else null
    }

    override fun getItemCount(): Int = listItems?.size ?: 0

    /**
     * The !! holds because getItemCount is 0 while listItems is null, so no position is asked for
     * before the first feed.
     */
    override fun getItemViewType(position: Int): Int = viewTypeOf(listItems!![position]).ordinal

    private fun viewTypeOf(item: NewsListItem): ViewType = when (item.type) {
        ListItemType.FEED_TITLE_HEADER -> ViewType.FEED_TITLE_HEADER
        ListItemType.SECTION_HEADER -> ViewType.SECTION_HEADER
        ListItemType.VISUAL_GROUP_ROW_BREAKER -> ViewType.VISUAL_GROUP_ROW_BREAKER
        ListItemType.SMALL_LIST_ITEMS_HEADER -> ViewType.SMALL_ITEMS_LIST_HEADER
        // This must agree with the type bindArticle computes, since both ask the layouter about
        // the same article.
        ListItemType.ARTICLE -> layouter.getViewTypeForArticle(item.item as NewsArticle)
        ListItemType.AD -> ViewType.AD
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // viewType is an ordinal from getItemViewType, so entries maps it back.
        val type = ViewType.entries[viewType]
        val view = when (type) {
            // A breaker takes a position in the list but no height.
            ViewType.VISUAL_GROUP_ROW_BREAKER -> View(context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
            }
            // Stays empty until bindAd puts the provider's view in it.
            ViewType.AD -> FrameLayout(context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            else -> LayoutInflater.from(context).inflate(type.layout!!, parent, false)
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = listItems!![position]
        when (item.type) {
            // Header rows carry their text as the item; anything else leaves the title text null.
            ListItemType.FEED_TITLE_HEADER, ListItemType.SECTION_HEADER, ListItemType.SMALL_LIST_ITEMS_HEADER ->
                holder.headerTitle?.text = item.item as? String
            ListItemType.VISUAL_GROUP_ROW_BREAKER -> Unit
            ListItemType.ARTICLE -> bindArticle(holder, item.item as NewsArticle)
            ListItemType.AD -> bindAd(holder.itemView as FrameLayout, item.item as NewsBannerAd)
        }
    }

    private fun bindArticle(holder: ViewHolder, article: NewsArticle) {
        val viewType = layouter.getViewTypeForArticle(article)
        val imageUrl = article.listImageUrl
        // The style depends on the view type, on whether the article has a list image and on the
        // list width.
        val style = cellStyleFactory.styleFor(viewType, !imageUrl.isNullOrEmpty(), recyclerView?.width ?: 0)
        holder.title?.apply {
            text = article.title
            textSize = style.titleTextSize
            setTextColor(style.titleTextColor)
        }
        (holder.background ?: holder.itemView).setBackgroundColor(style.backgroundColor)
        // Reset on every bind because a recycled holder may keep a previous article's state.
        holder.hiddenWithoutContent.forEach { it.visibility = View.GONE }
        holder.image?.let { imageView ->
            if (!imageUrl.isNullOrEmpty()) {
                imageView.visibility = View.VISIBLE
                imageLoaderFactory.loadImage(imageView, article)
            } else {
                // Stops a request left by the previous article in this reused view, so its image
                // cannot appear here late.
                imageLoaderFactory.cancel(imageView)
                val keepsPlace = layouter.articleIsSuitableForPlaceholderImage(article)
                // INVISIBLE keeps the image's space in layouts that the layouter marks as suitable
                // for a placeholder; GONE collapses it.
                imageView.visibility = if (keepsPlace) View.INVISIBLE else View.GONE
            }
        }
        val innerPadding = layouter.getInnerPaddingForSmallItems()
        // Holders are reused only within the same view type, so this padding never leaks into
        // other cell types.
        if (viewType == ViewType.SMALL_TOP_IMAGE) {
            holder.itemView.setPadding(innerPadding, holder.itemView.paddingTop, innerPadding, holder.itemView.paddingBottom)
        }
        holder.itemView.setOnClickListener { onArticleClick(article) }
    }

    private fun bindAd(container: FrameLayout, ad: NewsBannerAd) {
        // Clears the previous ad; the row stays empty when there is no provider or it returns no
        // view.
        container.removeAllViews()
        val adView = bannerAdViewProvider?.adView(ad.provider, ad.adData) ?: return
        (adView.parent as? ViewGroup)?.removeView(adView)
        container.addView(adView)
    }

    override fun onViewRecycled(holder: ViewHolder) {
        holder.image?.let(imageLoaderFactory::cancel)
        (holder.itemView as? FrameLayout)?.takeIf { holder.itemViewType == ViewType.AD.ordinal }?.removeAllViews()
        // Drops the listener so the recycled view holds no reference to the old article.
        holder.itemView.setOnClickListener(null)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    /**
     * The event carries no position; subscribers must ask the list what is visible.
     */
    override fun onViewAttachedToWindow(holder: ViewHolder) {
        visibleViewsChangedPublisher.onNext(Unit)
    }

    /**
     * Detaching emits the same event as attaching.
     */
    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        visibleViewsChangedPublisher.onNext(Unit)
    }
}
