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
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.ui.NavigationSource

/**
 * The article swiper of a section: the articles of the section's feed, one reader page
 * ([NewsArticleReaderFragment]) each, side by side, opened at the tapped one; the user swipes to
 * the next or previous article. A feed entry that has no page of its own is left out: a list-only
 * (contentless) entry, one that opens in the browser, one whose swiping is disabled (unless it
 * is the tapped one), and, offline, one that needs its external page.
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

        val pager = ViewPager2(requireContext())
        pager.id = View.generateViewId()
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = articles.size

            override fun createFragment(position: Int): Fragment =
                NewsArticleReaderFragment.createFragment(articles[position], displayConfiguration, section, source)
        }
        pager.setCurrentItem(articles.indexOfFirst { it.uuid() == article.uuid() }.coerceAtLeast(0), false)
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
            if (Build.VERSION.SDK_INT >= 33) {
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
