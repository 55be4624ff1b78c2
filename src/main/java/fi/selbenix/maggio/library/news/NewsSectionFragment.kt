package fi.selbenix.maggio.library.news

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MNewsSectionFragmentBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TopBarTitleMode
import fi.selbenix.maggio.library.ui.adjustAppLogo
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.frontSectionButtons
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.setupTopBarInView

/**
 * A news page of the library: the top bar (the app logo, whose tap scrolls the section back to
 * its top, and the config's tool buttons: news search, notifications, settings) over the section
 * front of one feed ([News3000Fragment], in the page's container).
 */
class NewsSectionFragment : Fragment(), ScrollableFragment {
    private var binding: MNewsSectionFragmentBinding? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = MNewsSectionFragmentBinding.inflate(inflater, container, false).also { this.binding = it }
        val appConfig = Provider.static.userProfile.appConfig
        val topBarConfig = appConfig?.topBarConfig
        val navigationMode = appConfig?.navigationMode ?: NavigationMode.AUTO
        val logoPosition = if (navigationMode == NavigationMode.WITH_BUTTONS) {
            AppLogoPosition.LEFT
        } else {
            appConfig?.appLogoPosition ?: AppLogoPosition.LEFT
        }
        setupTopBarInView(binding.root, topBarConfig, frontSectionButtons(topBarConfig), TopBarTitleMode.Logo(logoPosition))
        adjustAppLogo(requireContext(), binding.mTabbarContent.mAppLogo, AppLogoProvider(topBarConfig), navigationMode, logoPosition) {
            resetScroll()
        }

        // The section front is added once; a view made again (after a page presented over it) keeps it.
        if (childFragmentManager.findFragmentByTag(FRONT_TAG) == null) {
            val arguments = requireArguments()
            @Suppress("DEPRECATION")
            val configuration = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments.getParcelable(ARG_FEED_CONFIGURATION, NewsFeedClientConfiguration::class.java)
            } else {
                arguments.getParcelable(ARG_FEED_CONFIGURATION)
            }!!
            val front = News3000Fragment.newInstance(
                arguments.getInt(ARG_POSITION),
                configuration,
                arguments.getString(ARG_GROUP_ID).orEmpty(),
                arguments.getString(ARG_SECTION).orEmpty(),
            )
            childFragmentManager.beginTransaction().add(R.id.m_n3k_fragment_container, front, FRONT_TAG).commitNow()
        }
        return binding.root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /** Scrolls the section front back to its top. */
    override fun resetScroll() {
        (childFragmentManager.findFragmentByTag(FRONT_TAG) as? ScrollableFragment)?.resetScroll()
    }

    companion object {
        private const val ARG_FEED_CONFIGURATION = "feed_configuration"
        private const val ARG_POSITION = "position"
        private const val ARG_GROUP_ID = "group_id"
        private const val ARG_SECTION = "section"
        private const val FRONT_TAG = "section front"

        /** The page at [position] of the library showing the feed [configuration] of group [groupId], titled [section]. */
        fun newInstance(position: Int, configuration: NewsFeedClientConfiguration, groupId: String, section: String): NewsSectionFragment =
            NewsSectionFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_POSITION, position)
                    putParcelable(ARG_FEED_CONFIGURATION, configuration)
                    putString(ARG_GROUP_ID, groupId)
                    putString(ARG_SECTION, section)
                }
            }
    }
}
