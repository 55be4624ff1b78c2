/*
 * Sets up a reusable top bar view: back button, logo or title area, a fixed set of tool buttons
 * named by strings, background colour and an optional audio miniplayer. setupTopBarInView is the
 * entry point. It first applies appearance through configureTopBar, which calls configureTitle and
 * configureTitleView, and then wires click handlers through configureTopBarButtonsActions, where
 * default handlers are merged with the caller's own. Buttons are addressed by the ids "Search",
 * "Notifications", "Settings", "Share", "Bookmark" and "Downloads". topBarButtonForId maps each id
 * to a view id, and toolButtonsFromView collects the buttons that exist in the view. The
 * miniplayer path runs from miniplayerView, which returns a cached binding only when books are
 * configured, to manageMiniplayer, which streams audio player state into a MiniplayerController
 * until its Disposable is disposed.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import fi.selbenix.booklibraryui.AudioPlayerGateway
import fi.selbenix.booklibraryui.MiniplayerController
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.extensions.setTintColorFromInt
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.news.SearchNewsFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.TopBarButtonAlignment
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.libraryswiper.TabBarButtonImagesProvider
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import fi.selbenix.maggio.library.util.UIUtils
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable

/**
 * Custom callbacks are provided by the caller.
 */
fun configureTopBarButtonsActions(bar: View,
                                          config: TopBarConfig?,
                                          callbacks: Map<String, () -> Unit>,
                                          backButtonCallback: (() -> Unit)? = null) {
    // The bar must contain the logo, the title and the back button views, because their click
    // listeners are set without null checks.
    val appLogo = bar.findViewById<ImageView>(R.id.m_app_logo)
    val title = bar.findViewById<TextView>(R.id.m_appbar_title)
    // With no backButtonCallback, the listeners are still installed but tapping does nothing.
    bar.findViewById<AppCompatImageButton>(R.id.m_appbar_back_button).setOnClickListener {
        backButtonCallback?.invoke()
    }
    // The logo and the title also act as a back button
    appLogo.setOnClickListener {
        backButtonCallback?.invoke()
    }
    title.setOnClickListener {
        backButtonCallback?.invoke()
    }

    // Here we have the default callbacks that are almost common to all applications that use this library
    // If extra functionality is required, the caller can provide custom callbacks
    val settingsButtonCallback: () -> Unit = {
        val backgroundColor = config?.backgroundColor ?: ColorGroup.defaultBackground
        val settingsFragment = SettingsPageFragment.newInstance(true, backgroundColor, config?.settingsConfig?.colorGroup ?: ColorGroup.defaultForeground)
        Provider.fragmentPresenter.last {
            // When the presenter handed to this block is null, the settings fragment is built but
            // not shown.
            it?.presentFragment(settingsFragment, "Settings")
        }
    }
    // If the coordinator holds no value, tapping Notifications does nothing.
    val notificationsButtonCallback: () -> Unit = {
        Provider.navigationCoordinator.value?.showPushNotificationSettingsUI()
    }
    // The search fragment gets the same background fallback as the settings page, so both open on
    // ColorGroup.defaultBackground when no config is given.
    val searchButtonCallback: () -> Unit = {
        val searchFragment = SearchNewsFragment
                .create(config?.searchConfig?.searchBaseUrlTemplate ?: "", "Search", true, config?.backgroundColor ?: ColorGroup.defaultBackground)
        Provider.fragmentPresenter.last { it?.presentFragment(searchFragment, "Search") }
    }

    // Only these three ids have default handlers, so "Share", "Bookmark" and "Downloads" buttons
    // react only if the caller supplies a callback for them.
    val callbacksMap = mutableMapOf("Settings" to settingsButtonCallback,
                                    "Notifications" to notificationsButtonCallback,
                                    "Search" to searchButtonCallback)
    // The caller's map is applied after the defaults, so a caller entry such as "Search" replaces
    // the default search handler for that key.
    callbacksMap.putAll(callbacks)

    // Resolves to the private two-argument overload below, which attaches the merged map to the
    // actual button views.
    configureTopBarButtonsActions(bar, callbacksMap)
}

/**
 * Every button found in the view gets a new listener, replacing any earlier one. The callback is
 * looked up when the button is tapped, and a button with no entry in the map does nothing.
 */
private fun configureTopBarButtonsActions(topBarView: View, callbacks: Map<String, () -> Unit>) {
    val buttonsMap = toolButtonsFromView(topBarView)
    for (buttonId in buttonsMap.keys) {
        val buttonView = buttonsMap[buttonId]
        buttonView?.setOnClickListener {
            callbacks[buttonId]?.invoke()
        }
    }
}

/**
 * Has three outcomes. In WITH_BUTTONS mode only the scale type and left margin change, and the
 * drawable, visibility and click handler are left as they were. Otherwise a provider drawable
 * makes the logo visible, positioned, and scroll-to-top on tap. With no drawable the logo is
 * hidden.
 */
fun adjustAppLogo(context: Context,
                  appLogoImageView: ImageView?,
                  appLogoProvider: AppLogoProvider,
                  navigationMode: NavigationMode?,
                  appLogoPosition: AppLogoPosition,
                  libraryPageScroller: LibraryPageScroller? = null) {
    // The logo's parent must be a LinearLayout, since its layout params are cast to
    // LinearLayout.LayoutParams in both positioned branches.
    if (navigationMode == NavigationMode.WITH_BUTTONS && appLogoImageView != null) {
        // With buttons the logo is aligned to the left
        val layoutParams = appLogoImageView.layoutParams as LinearLayout.LayoutParams
        appLogoImageView.scaleType = ImageView.ScaleType.FIT_START
        layoutParams.leftMargin = context.resources.getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_left_with_buttons).toInt()
    } else if (appLogoProvider.appLogoDrawable != null && appLogoImageView != null) {
        appLogoImageView.setImageDrawable(appLogoProvider.appLogoDrawable)
        appLogoImageView.visibility = View.VISIBLE
        // Tapping the logo scrolls the current library page to its top. Without a scroller the tap
        // has no effect.
        appLogoImageView.setOnClickListener {
            libraryPageScroller?.scrollCurrentPageToTop()
        }
        val layoutParams = appLogoImageView.layoutParams as LinearLayout.LayoutParams
        // Any position other than LEFT gets the centred scale type and the centred margin.
        if (appLogoPosition == AppLogoPosition.LEFT) {
            appLogoImageView.scaleType = ImageView.ScaleType.FIT_START
            layoutParams.leftMargin = context.resources.getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_left).toInt()
        } else {
            appLogoImageView.scaleType = ImageView.ScaleType.FIT_CENTER
            layoutParams.leftMargin = context.resources.getDimension(R.dimen.m_applogo_left_margin_when_aligned_to_the_center).toInt()
        }
        appLogoImageView.layoutParams = layoutParams
    } else {
        // If no applogo drawable is available, hide appLogo
        appLogoImageView?.visibility = View.GONE
    }
}

/**
 * Shows at most one of the left logo, the centred logo or the title text. Each mode sets all of
 * their visibilities, so a view reused across modes does not keep a stale element. Back and Title
 * modes also restyle the title through configureTitleView.
 */
private fun configureTitle(context: Context, topBarView: ViewGroup, mode: TopBarTitleMode, config: TopBarConfig?) {
    var logoX = topBarView.findViewById<ImageView>(R.id.m_app_logo)
    var centeredLogoX = topBarView.findViewById<ImageView>(R.id.m_centered_app_logo)
    var titleX = topBarView.findViewById<TextView>(R.id.m_appbar_title)

    when (mode) {
        is TopBarTitleMode.Back -> {
            logoX.visibility = View.GONE
            centeredLogoX.visibility = View.GONE
            titleX.visibility = View.VISIBLE
            // Back mode shows the localized back label in the title slot. Together with the
            // title's click listener, the label then works as a back control.
            titleX.text = context.getString(R.string.ui_back_button)
            configureTitleView(config, titleX, topBarView)
        }

        is TopBarTitleMode.Logo -> {
            // Logo mode carries its position, which is cast here, so the mode must hold an
            // AppLogoPosition.
            val appLogoPosition = mode.logoPosition as AppLogoPosition
            when (appLogoPosition) {
                AppLogoPosition.LEFT -> {
                    logoX.visibility = View.VISIBLE
                    centeredLogoX.visibility = View.GONE
                }

                AppLogoPosition.CENTER -> {
                    logoX.visibility = View.GONE
                    centeredLogoX.visibility = View.VISIBLE
                    val layoutParams = centeredLogoX.layoutParams as FrameLayout.LayoutParams
                    // logoWidth is given in dp and converted to pixels for this screen. Without
                    // it, the centred logo wraps its content.
                    val width = config?.logoWidth?.let { width -> UIUtils.convertDpToPixels(centeredLogoX.context, width.toInt()) }
                    if (width != null) {
                        layoutParams.width = width
                    } else {
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    // When logoBarHeight is set, the logo fills the parent's height, which
                    // configureTopBar later fixes to that dp value. Otherwise the logo is limited
                    // to the m_applogo_centered_max_height dimension.
                    layoutParams.height = if (config?.logoBarHeight != null) ViewGroup.LayoutParams.MATCH_PARENT else context.resources.getDimensionPixelSize(R.dimen.m_applogo_centered_max_height)
                    centeredLogoX.layoutParams = layoutParams
                    // Reassigning logoX makes the drawable set below land on the visible centred
                    // view instead of the hidden left one.
                    logoX = centeredLogoX
                }
            }

            val appLogoProvider = AppLogoProvider(config)
            // Both positions use the drawable meant for a top bar with buttons.
            logoX.setImageDrawable(appLogoProvider.appLogoDrawableForTopBarWithButtons)
            titleX.visibility = View.GONE
        }

        is TopBarTitleMode.Title -> {
            logoX.visibility = View.GONE
            centeredLogoX.visibility = View.GONE
            titleX.visibility = View.VISIBLE
            titleX.text = mode.title
            configureTitleView(config, titleX, topBarView)
        }

        is TopBarTitleMode.Hidden -> {
            logoX.visibility = View.GONE
            centeredLogoX.visibility = View.GONE
            titleX.visibility = View.GONE
        }
    }
}

/**
 * With a title config, font, size (in sp) and colour all come from it. Without one, only the
 * colour changes: it is the back button colour if that is configured, else the default foreground,
 * and font and size keep their layout values.
 */
private fun configureTitleView(config: TopBarConfig?, titleView: TextView, topBarView: ViewGroup) {

    val titleConfig = config?.titleConfig

    if (titleConfig != null) {
        titleView.typeface = typeface(titleConfig.font)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleConfig.size.toFloat())
        titleView.setTextColor(titleConfig.colorGroup.colorForCurrentTheme(topBarView.context))
    } else {
        // Fallback to the back button color or the default foreground
        val titleAndBackButtonColor = (config?.backButtonColor?.colorForCurrentTheme(topBarView.context))
                ?: ColorGroup.defaultForeground.colorForCurrentTheme(topBarView.context)
        titleView.setTextColor(titleAndBackButtonColor)
    }
}

/**
 * Applies appearance in order: back button, title area, tool buttons, background, miniplayer, then
 * container size and button alignment. When the miniplayer binding resolves, its root is hidden
 * here, and a failed lookup is ignored. Click handlers are not set here.
 */
private fun configureTopBar(
    topBarView: ViewGroup,
    /**
     * Configuration
     */
    config: TopBarConfig?,
    /**
     * Show back button
     */
    showBackButton: Boolean = false,
    /**
     * Show top bar buttons
     */
    showButtons: Boolean = true,
    showButtonsIds: List<String>,
    showButtonIdSelectedState: Map<String, Boolean>,
    titleMode: TopBarTitleMode
) {
    val context = topBarView.context

    // Back button
    val backButton = topBarView.findViewById<AppCompatImageButton>(R.id.m_appbar_back_button)
    // The tint changes only when a back button colour is configured. Otherwise the button keeps
    // its existing tint.
    val backButtonColor = config?.backButtonColor?.colorForCurrentTheme(context)
    backButton.visibility = if (showBackButton) View.VISIBLE else View.GONE
    backButtonColor?.let {
        backButton.setTintColorFromInt(backButtonColor)
    }

    configureTitle(context, topBarView, titleMode, config)

    val tabBarButtonImagesProvider = TabBarButtonImagesProvider(config)

    // Top buttons
    val gap = context.resources.getDimensionPixelSize(R.dimen.m_top_bar_buttons_spacing)
    val toolButtonsMap = toolButtonsFromView(topBarView)
    for (buttonId in toolButtonsMap.keys) {
        val buttonView = toolButtonsMap[buttonId]
        // A button is shown and enabled only if showButtons is true and its id is in
        // showButtonsIds. Every other found button is hidden and disabled.
        if (showButtons && showButtonsIds.contains(buttonId)) {
            buttonView?.visibility = View.VISIBLE
            buttonView?.isEnabled = true
            if (TopBarButtonIds.isToggleButton(buttonId)) {
                // A toggle button with no entry in the state map is drawn as not selected. If the
                // provider returns no drawable, the layout's image stays.
                val toggleButtonState = showButtonIdSelectedState[buttonId] ?: false
                val resources = context.resources
                tabBarButtonImagesProvider.drawableForToggleButtonId(buttonId, toggleButtonState, resources)?.let {
                    buttonView?.setImageDrawable(it)
                }
            } else {
                tabBarButtonImagesProvider.drawableForButtonId(buttonId)?.let {
                    buttonView?.setImageDrawable(it)
                }
            }
            // Set common attributes across all buttons
            if (config != null) {
                when (buttonId) {
                    "Notifications" -> {
                        buttonView?.setTintColorFromInt(config.notificationsConfig?.colorGroup?.colorForCurrentTheme(context))
                    }

                    "Settings" -> {
                        buttonView?.setTintColorFromInt(config.settingsConfig?.colorGroup?.colorForCurrentTheme(context))
                    }

                    "Search" -> {
                        buttonView?.setTintColorFromInt(config.searchConfig?.searchColorGroup?.colorForCurrentTheme(context))
                    }

                    "Downloads" -> {
                        buttonView?.setTintColorFromInt(config.downloadsConfig?.colorGroup?.colorForCurrentTheme(context))
                    }

                    "Share" -> {
                        buttonView?.setTintColorFromInt(config.shareArticleConfig?.colorGroup?.colorForCurrentTheme(context))
                    }

                    "Bookmark" -> {
                        // The Bookmark tint follows its selected state. A missing state entry uses
                        // the unselected colour.
                        if (showButtonIdSelectedState[buttonId] == true) {
                            buttonView?.setTintColorFromInt(config.bookmarkConfig?.selected?.colorGroup?.colorForCurrentTheme(context))
                        } else {
                            buttonView?.setTintColorFromInt(config.bookmarkConfig?.unselected?.colorGroup?.colorForCurrentTheme(context))
                        }
                    }
                }

                // Apply parameterization from config
                config.buttonWidth?.let {
                    // buttonWidth is in dp and converted to pixels, so the same config value gives
                    // wider buttons on denser screens.
                    val width = UIUtils.convertDpToPixels(context, it.toInt())
                    buttonView?.layoutParams?.width = width
                }

                // Visible buttons must sit in a LinearLayout, because their params are cast here.
                val layoutParams = buttonView?.layoutParams as LinearLayout.LayoutParams
                val spacing = config.buttonSpacing?.let { spacing -> UIUtils.convertDpToPixels(context, spacing.toInt()) } ?: gap
                // The margin goes on the left of every visible button, including the first.
                layoutParams.leftMargin = spacing
            }
        } else {
            buttonView?.visibility = View.GONE
            buttonView?.isEnabled = false
        }
    }

    // Background
    config?.backgroundColor?.let { topBarView.setBackgroundColor(it.light) }

    // Miniplayer
    miniplayerView(topBarView)
        .subscribeBy(
            { },
            { it.root.visibility = View.GONE }
        )

    // The content container and the button container must exist. The button container's params
    // must be FrameLayout params.
    val contentContainer = topBarView.findViewById<View>(R.id.top_bar_content_container)
    val containerLayoutParams = topBarView.findViewById<View>(R.id.top_bar_button_container).layoutParams as FrameLayout.LayoutParams

    // In Logo mode the bar may take a fixed dp height, and buttons align vertically as configured.
    // A missing alignment uses Gravity.CENTER. Other modes reset height to wrap content and
    // gravity to centre, which undoes an earlier Logo setup on the same view.
    when (titleMode) {
        is TopBarTitleMode.Logo -> {
            // Logo bar height
            config?.logoBarHeight?.let { contentContainer.layoutParams.height = UIUtils.convertDpToPixels(context, it.toInt()) }
            // Logo bar button alignment
            containerLayoutParams.gravity = when (config?.logoBarButtonAlignment) {
                TopBarButtonAlignment.TOP -> Gravity.TOP
                TopBarButtonAlignment.CENTER -> Gravity.CENTER_VERTICAL
                TopBarButtonAlignment.BOTTOM -> Gravity.BOTTOM
                null -> Gravity.CENTER
            }
        }
        else -> {
            contentContainer.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            containerLayoutParams.gravity = Gravity.CENTER
        }
    }
}

/**
 * Only the progress bar position is set. All other Config fields keep their defaults.
 */
fun defaultMiniplayerConfig(): MiniplayerController.Config {
    return MiniplayerController.Config(
        progressBarPosition = MiniplayerController.Config.ProgressBarPosition.TOP,
    )
}

/**
 * Resolves the miniplayer binding and wraps it in a new controller. It then subscribes to the
 * audio player state stream and passes each state to that controller. Errors end the stream
 * silently, so if books are not configured nothing happens. The caller owns the returned
 * Disposable and must dispose it to stop the updates.
 */
fun manageMiniplayer(topBarView: ViewGroup): Disposable {
    return miniplayerView(topBarView)
        .map(::manageMiniplayerController)
        .toObservable()
        .flatMap(::manageMiniplayerSource)
        .subscribeBy(
            onError = { },
            onNext = { (controller, stateContainer) ->
                controller.onPlaybackStateChanged(stateContainer)
            }
        )
}

/**
 * Each call creates a new controller around the binding, even when the binding came from the
 * cache.
 */
private fun manageMiniplayerController(binding: BooklibraryuiMiniplayerBinding): MiniplayerController {
    val controller = MiniplayerController(binding)
    controller.applyConfiguration(defaultMiniplayerConfig())
    return controller
}

/**
 * Reads the book library controller once and then follows its audio player state. Each state is
 * paired with the same controller, so the subscriber receives both.
 */
private fun manageMiniplayerSource(controller: MiniplayerController): Observable<Pair<MiniplayerController, AudioPlayerGateway.StateContainer>> {
    return Provider.bookLibraryController.single.toObservable()
            .flatMap { (bookLibraryController) ->
                bookLibraryController?.audioPlayerGateway?.state?.map { stateContainer ->
                    Pair(controller, stateContainer)
                }
            }
}

/**
 * Fails with an exception when books are not configured or the view has no miniplayer container.
 * Otherwise it inflates the miniplayer into the container, attached to it. BindingCache.miniplayer
 * keys the binding by container view, so a later call for the same container reuses it instead of
 * inflating a second copy.
 */
fun miniplayerView(topBarView: ViewGroup): Single<BooklibraryuiMiniplayerBinding> = BooksGateway.hasBookLibraryControllerSingle().map {
    if (!it) throw Exception("Books is not configured")
    val miniplayerContainerView = topBarView.findViewById<ViewGroup>(R.id.m_top_bar_miniplayer_container)
            ?: throw Exception("Miniplayer container not found")

    return@map BindingCache.miniplayer.getOrPut(miniplayerContainerView) {
        BooklibraryuiMiniplayerBinding.inflate(LayoutInflater.from(miniplayerContainerView.context),
                miniplayerContainerView,
                true)
    }
}

/**
 * Using callbacks will override the default ones
 */
fun setupTopBarInView(
    view: View,
    config: TopBarConfig?,
    buttons: List<String>,
    titleMode: TopBarTitleMode,
    toggleState: Map<String, Boolean> = mapOf(),
    callbacks: Map<String, () -> Unit> = mapOf(),
    backButtonCallback: (() -> Unit)? = null,
): ViewGroup {
    // The given view must contain m_tabbar_content. Everything below configures that child, not
    // the view passed in.
    val topBarViewGroup = view.findViewById<ViewGroup>(R.id.m_tabbar_content)
    // The back button appears only when a back callback is supplied, and the listed buttons are
    // always allowed to show.
    configureTopBar(topBarViewGroup, config, backButtonCallback != null, true, buttons, toggleState, titleMode)
    // Runs after appearance setup so that click handlers attach to the buttons as configured.
    configureTopBarButtonsActions(topBarViewGroup, config, callbacks, backButtonCallback)
    return topBarViewGroup
}

/**
 * Only buttons present in the view are included, so callers iterating the map skip ids whose view
 * is missing. The map keeps insertion order, starting with "Search".
 */
fun toolButtonsFromView(view: View): Map<String, ImageButton> {
    val buttons = mutableMapOf<String, ImageButton>()
    topBarButtonForId(view, "Search")?.let { buttons["Search"] = it }
    topBarButtonForId(view, "Notifications")?.let { buttons["Notifications"] = it }
    topBarButtonForId(view, "Settings")?.let { buttons["Settings"] = it }
    topBarButtonForId(view, "Share")?.let { buttons["Share"] = it }
    topBarButtonForId(view, "Bookmark")?.let { buttons["Bookmark"] = it }
    topBarButtonForId(view, "Downloads")?.let { buttons["Downloads"] = it }
    return buttons
}

/**
 * An unknown id returns null without a view lookup. A known id returns null when the view lacks
 * that button.
 */
fun topBarButtonForId(topBarView: View, buttonId: String): ImageButton? {
    val topBarButtonId = when (buttonId) {
        "Notifications" -> R.id.m_appbar_notifications_button
        "Settings" -> R.id.m_appbar_settings_button
        "Search" -> R.id.m_appbar_search_button
        "Share" -> R.id.m_appbar_share_button
        "Bookmark" -> R.id.m_appbar_bookmark_button
        "Downloads" -> R.id.m_appbar_downloads_button
        else -> null
    }

    if (topBarButtonId != null) {
        return topBarView.findViewById(topBarButtonId)
    }

    return null
}
