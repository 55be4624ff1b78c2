/*
 * Supplies the book library's action bar. For each screen, actionBar decides whether a back button
 * and front buttons appear, and setTopBar fills the given view with tab bar content, title mode,
 * logo and buttons drawn from the user profile's app configuration. Button taps are pushed into a
 * PublishSubject exposed as onButtonClicked rather than handled here. Each bar keeps its bottom
 * padding in step with the insets flow through a coroutine in the given scope, and once
 * onDestroyView drops the held references, setTopBar returns null.
 */
package fi.selbenix.maggio.library.books

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.updatePadding
import fi.selbenix.booklibraryui.ActionBarProvider
import fi.selbenix.booklibraryui.ActionBarProvider.ButtonClick
import fi.selbenix.booklibraryui.ActionBarProvider.ExtraContents
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MButtonsTabbarContentBinding
import fi.selbenix.maggio.library.ui.TopBarTitleMode
import fi.selbenix.maggio.library.ui.adjustAppLogo
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.frontSectionButtons
import fi.selbenix.maggio.library.ui.defaultMiniplayerConfig
import fi.selbenix.maggio.library.ui.miniplayerView
import fi.selbenix.maggio.library.ui.setupTopBarInView
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.PublishSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

public class BooksTopBarController(
    activity: Context,
    userProfile: UserProfile,
    insets: StateFlow<ExtendedPlaybackDependentInsets>,
    private val scope: CoroutineScope,
) : ActionBarProvider {
    private val insetsFlow: StateFlow<ExtendedPlaybackDependentInsets> = insets
    private var context: Context? = activity
    private var layoutInflater: LayoutInflater? = LayoutInflater.from(activity)
    private var userProfile: UserProfile? = userProfile
    private var appLogoProvider: AppLogoProvider? = AppLogoProvider()
    private val buttonClickSubject: PublishSubject<ButtonClick> = PublishSubject.create()
    /**
     * One insets collector per tab bar root view, so setting up the same bar again cancels the old
     * collector instead of stacking a second one.
     */
    private val insetsJobs = mutableMapOf<View, Job>()

    override val onButtonClicked: Observable<ButtonClick> = buttonClickSubject

    private fun setTopBar(
        actionBarView: ViewGroup,
        backButton: Boolean,
        buttons: Boolean,
    ): Single<ExtraContents>? {
        // These become null only through onDestroyView; after that no bar is built and the caller
        // gets null.
        val layoutInflater = layoutInflater ?: return null
        val userProfile = userProfile ?: return null
        val context = context ?: return null
        val appLogoProvider = appLogoProvider ?: return null

        // Content already in the bar is rebound rather than inflated again, so repeated calls for
        // the same action bar view add no duplicate children.
        val tabbarView = actionBarView.findViewById<View>(R.id.m_tabbar_content)
        val binding = if (tabbarView != null) {
            MButtonsTabbarContentBinding.bind(tabbarView)
        } else {
            MButtonsTabbarContentBinding.inflate(layoutInflater, actionBarView, true)
        }

        val topBarConfig = userProfile.appConfig?.topBarConfig
        val appLogoView = binding.mAppLogo
        val navigationMode = userProfile.appConfig?.navigationMode ?: NavigationMode.AUTO

        // Button navigation always puts the logo on the left; other modes use the configured
        // position, defaulting to LEFT.
        val appLogoPosition = if (navigationMode == NavigationMode.WITH_BUTTONS) {
            AppLogoPosition.LEFT
        } else {
            userProfile.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT
        }

        val frontButtons = mutableListOf<String>()
        val buttonActions = mutableMapOf<String, () -> Unit>()

        // Downloads comes before the front section buttons and appears only when buttons are
        // requested and downloads are configured; a tap emits BookActions.
        if (buttons && topBarConfig?.downloadsConfig != null) {
            frontButtons.add("Downloads")
            buttonActions["Downloads"] = { buttonClickSubject.onNext(ButtonClick.BookActions) }
        }

        frontButtons.addAll(frontSectionButtons(topBarConfig))

        val onBackButtonTapped = if (backButton) {
            { buttonClickSubject.onNext(ButtonClick.Back) }
        } else {
            null
        }

        // A back button replaces the logo title, so adjustAppLogo below runs only when the logo is
        // shown.
        val titleMode = if (onBackButtonTapped == null) {
            TopBarTitleMode.Logo(appLogoPosition)
        } else {
            TopBarTitleMode.Back
        }

        setupTopBarInView(
            actionBarView,
            topBarConfig,
            frontButtons,
            titleMode,
            callbacks = buttonActions,
            backButtonCallback = onBackButtonTapped,
        )

        if (onBackButtonTapped == null) {
            adjustAppLogo(context, appLogoView, appLogoProvider, navigationMode, appLogoPosition)
        }

        // Keep the tab bar content clear of the current insets; a bar set up again replaces its
        // earlier collector.
        insetsJobs.remove(binding.root)?.cancel()
        insetsJobs[binding.root] = insetsFlow.onEach { insets ->
            binding.root.updatePadding(bottom = insets.bottom)
        }.launchIn(scope)

        return miniplayerView(binding.root).map { ExtraContents(it, defaultMiniplayerConfig()) }
    }

    override fun actionBar(
        fragmentId: Int?,
        title: String?,
        actionBarContainerView: ViewGroup,
        actionBarView: ViewGroup,
    ): Single<ExtraContents>? {
        // The featured screen gets neither back button nor buttons; every other screen gets a back
        // button, and buttons only when fragmentId and title are both null. For example,
        // fragmentId null with title "Search" gives setTopBar(view, true, false).
        return if (fragmentId == fi.selbenix.booklibraryui.R.id.booklibraryui_navigation_featured) {
            setTopBar(actionBarView, false, false)
        } else {
            setTopBar(actionBarView, true, fragmentId == null && title == null)
        }
    }

    /**
     * Drops the references setTopBar needs, so later actionBar calls return null instead of
     * building a bar.
     */
    override fun onDestroyView() {
        context = null
        layoutInflater = null
        userProfile = null
        appLogoProvider = null
    }
}
