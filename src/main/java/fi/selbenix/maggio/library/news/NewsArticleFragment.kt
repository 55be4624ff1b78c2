package fi.selbenix.maggio.library.news

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import android.widget.FrameLayout
import fi.selbenix.common.Helpers
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.NewsArticleFragmentArticles.SwiperEntry
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * The article swiper of a section: the articles of the section's feed, one reader page
 * ([NewsArticleReaderFragment]) each, side by side, opened at the tapped one; the user swipes to
 * the next or previous article. A feed entry that has no page of its own is left out: a list-only
 * (contentless) entry, one that opens in the browser, one whose swiping is disabled (unless it
 * is the tapped one), and, offline, one that needs its external page. The ads of the section's ad
 * slot (the feed configuration's `ad_slot_identifier`, the feed's ads of that slot) are pages of
 * their own ([SlotAdFragment]) between the articles.
 */
class NewsArticleFragment : Fragment() {
    private var pager: ViewPager2? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val arguments = requireArguments()
        val configuration = parcelable<NewsFeedClientConfiguration>(arguments, ARG_FEED_CONFIGURATION)
        val article = parcelable<NewsArticle>(arguments, ARG_ARTICLE)
        val section = arguments.getString(ARG_SECTION).orEmpty()
        @Suppress("DEPRECATION")
        val source = arguments.getSerializable(ARG_NAVIGATION_SOURCE) as NavigationSource
        val online = NetworkStateProvider.isInternetConnectionAvailable(requireContext())
        val feed = Provider.async?.newsFeedProviderFactory?.getNewsFeedProvider(configuration)?.getLastSuccessfulUpdate()
        val articles = feed?.articles.orEmpty().filter {
            it.uuid() == article.uuid() || !excluded(it, online)
        }.ifEmpty { listOf(article) }
        val displayConfiguration = configuration.articlesDisplayConfiguration!!
        // The slot's ads in page order: the n-th ad page shows the n-th of them.
        val slotAds = feed?.slotAds(configuration.adSlotIdentifier).orEmpty().sortedBy { it.position }
        val entries = articles.map<NewsArticle, SwiperEntry> { SwiperEntry.Article(NewsArticleIdentification(it.publisherId, it.contentHash), section) }
            .toMutableList()
        slotAds.asReversed().forEach { entries.add(it.position.coerceIn(0, articles.size), SwiperEntry.SlotAd(it.slot!!)) }

        val pager = ViewPager2(requireContext())
        pager.id = View.generateViewId()
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = entries.size

            override fun createFragment(position: Int): Fragment = when (val entry = entries[position]) {
                is SwiperEntry.Article -> NewsArticleReaderFragment.createFragment(
                    articles[entries.take(position).count { !it.isSlotAd }],
                    displayConfiguration,
                    section,
                    source,
                )
                is SwiperEntry.SlotAd -> SlotAdFragment.create(slotAds[entries.take(position).count { it.isSlotAd }].bannerAd)
            }
        }
        pager.setCurrentItem(entries.indices.filter { !entries[it].isSlotAd }.getOrElse(articles.indexOfFirst { it.uuid() == article.uuid() }) { 0 }, false)
        this.pager = pager
        return pager
    }

    override fun onDestroyView() {
        pager = null
        super.onDestroyView()
    }

    private fun excluded(article: NewsArticle, online: Boolean): Boolean =
        article.swipeDisabled || article.isContentless || article.externalBrowserUrl != null ||
            (!online && article.shouldBeLoadedFromExternalUrl())

    companion object {
        private const val ARG_FEED_CONFIGURATION = "feed_configuration"
        private const val ARG_ARTICLE = "article"
        private const val ARG_SECTION = "section"
        private const val ARG_NAVIGATION_SOURCE = "navigation_source"

        private inline fun <reified T : android.os.Parcelable> parcelable(arguments: Bundle, key: String): T =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments.getParcelable(key, T::class.java)!!
            } else {
                @Suppress("DEPRECATION")
                arguments.getParcelable<T>(key)!!
            }

        /**
         * Shows the swiper of [configuration]'s feed at [article], under [section]; false (and no
         * swiper) when the article cannot be read offline.
         */
        fun pushNewsArticleFragment(
            activity: Activity,
            configuration: NewsFeedClientConfiguration,
            article: NewsArticle,
            section: String,
            navigationSource: NavigationSource,
        ): Boolean {
            if (!NewsArticleReaderFragment.checkNetwork(activity, article)) return false
            val fragment = NewsArticleFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_FEED_CONFIGURATION, configuration)
                    putParcelable(ARG_ARTICLE, article)
                    putString(ARG_SECTION, section)
                    putSerializable(ARG_NAVIGATION_SOURCE, navigationSource)
                }
            }
            Provider.fragmentPresenter.last { it?.presentFragment(fragment, "NewsArticleSwiper") }
            return true
        }
    }
}

/**
 * An ad page of the article swiper: the ad view of the ad provider named by the slot's ad (through
 * the library's ad view registry), the size of the page.
 */
class SlotAdFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val page = FrameLayout(requireContext())
        val provider = requireArguments().getString(ARG_PROVIDER)!!
        val adData = requireArguments().getString(ARG_AD_DATA)!!
        page.post {
            val context = page.context
            Provider.async?.adViewProviderRegistry?.createAdView(
                provider,
                adData,
                Helpers.convertPixelsToDp(context, page.width).toInt(),
                Helpers.convertPixelsToDp(context, page.height).toInt(),
                null,
            )?.let { page.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) }
        }
        return page
    }

    companion object {
        private const val ARG_PROVIDER = "provider"
        private const val ARG_AD_DATA = "ad_data"

        fun create(ad: NewsBannerAd): SlotAdFragment = SlotAdFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_PROVIDER, ad.provider)
                putString(ARG_AD_DATA, ad.adData)
            }
        }
    }
}
