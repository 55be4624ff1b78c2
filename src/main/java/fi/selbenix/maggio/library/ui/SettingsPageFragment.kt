/*
 * Builds the settings page from its arguments and the user profile, then keeps it in step with the
 * sign-in state. onCreateView reads the colours that newInstance put in the arguments, sets up the
 * top bar and fills the notification topics. onViewCreated wires the account buttons and rebuilds
 * the account entries and extra groups on every sign-in state it is given. The extra groups are
 * built only when that state differs from the one they were built for, and their clicks open the
 * browser or an asset page. onResume refreshes the notifications-off notice, and onDestroyView
 * drops the subscriptions and forgets the built state, so a new view starts clean.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.login.LoginState
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.rxjava.disposables.CompositeDisposable

/**
 * The settings page the top bar's settings button opens: the push notification topics and the
 * system notification settings, the news search (the bar's search button, when the config has
 * one), the account (sign in, or the signed-in user and sign out, when the config offers signing
 * in) and the config's extra groups of buttons (external URLs and asset pack pages); a group
 * whose buttons are all for signed-in users shows only while the user is signed in.
 * Build it with [newInstance].
 */
class SettingsPageFragment : Fragment() {
    /**
     * Read from Provider.static on every access rather than kept in a field.
     */
    private val userProfile: UserProfile
        get() = Provider.static.userProfile

    /**
     * Holds the login-state subscription. onDestroyView empties it while the fragment object lives
     * on, so a recreated view subscribes into the same bag.
     */
    private val disposeBag = CompositeDisposable()

    /** The extra groups' subscriptions, replaced when the groups are built again. */
    private var extraGroupsDisposeBag = CompositeDisposable()
    /**
     * The extra groups' cards currently in the container, so a rebuild removes exactly these and
     * no other entries.
     */
    private var extraGroupHolders: List<ExtraGroupHolder> = emptyList()

    /** The sign-in state the extra groups were last built for. */
    private var extraGroupsBuiltSignedIn: Boolean? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.m_fragment_settings_page, container, false)
        // Throws when the page was not made through newInstance, because the colours come only
        // from the arguments.
        val arguments = requireArguments()
        val backgroundColor = ColorGroup(arguments.getInt(KEY_BACKGROUND_LIGHT), arguments.getInt(KEY_BACKGROUND_DARK))
        val foregroundColor = ColorGroup(arguments.getInt(KEY_FOREGROUND_LIGHT), arguments.getInt(KEY_FOREGROUND_DARK))
        view.setBackgroundColor(backgroundColor.colorForCurrentTheme(view.context))

        val topBarConfig = userProfile.appConfig?.topBarConfig
        val buttons = if (topBarConfig?.searchConfig != null) listOf(TopBarButtonIds.SEARCH) else emptyList()
        // A null callback gives the top bar no back button; otherwise back pops the newest
        // fragment presenter's top fragment.
        val backButtonCallback: (() -> Unit)? = if (arguments.getBoolean(KEY_SHOW_BACK_BUTTON)) {
            { Provider.fragmentPresenter.last { it?.popFragment() } }
        } else {
            null
        }
        setupTopBarInView(
            view,
            topBarConfig,
            buttons,
            TopBarTitleMode.Title(getString(R.string.m_settings_title)),
            backButtonCallback = backButtonCallback,
        )

        // Only the notifications are set up here; the account and extra groups depend on the
        // sign-in state and are set up in onViewCreated.
        configureNotifications(view, foregroundColor)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These listeners are set once; configureAccount only switches which of the two buttons is
        // visible.
        view.findViewById<Button>(R.id.m_settings_sign_in_button).setOnClickListener { startSignInForResult(requireActivity()) }
        view.findViewById<Button>(R.id.m_settings_sign_out_button).setOnClickListener { signOut() }
        val loginStateProvider = Provider.async?.loginStateProvider
        if (loginStateProvider != null) {
            // The current state is applied at once so the page is filled before the first
            // emission; later states are posted to the view's thread.
            configureSignedIn(view, loginStateProvider.state == LoginState.SIGNED_IN)
            loginStateProvider.loginState
                .subscribeBy(onNext = { state -> view.post { configureSignedIn(view, state == LoginState.SIGNED_IN) } })
                .disposeIn(disposeBag)
        } else {
            // Without a login state provider the page is set up once from the profile and does not
            // follow later sign-ins.
            configureSignedIn(view, userProfile.isAuthenticated)
        }
    }

    override fun onResume() {
        super.onResume()
        // The user may have changed the system notification settings meanwhile.
        view?.let { updateNotificationsEnabled(it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear rather than dispose, so the bag can be reused when the view is created again.
        disposeBag.clear()
        extraGroupsDisposeBag.dispose()
        extraGroupHolders = emptyList()
        // Back to null so the next view's first configureExtraGroups call is not skipped by the
        // equality check.
        extraGroupsBuiltSignedIn = null
    }

    private fun configureNotifications(view: View, foregroundColor: ColorGroup) {
        // Without a push configuration the notifications group keeps the visibility the layout
        // gives it.
        val configuration = userProfile.pushNotificationsConfiguration ?: return
        val notificationsManager = Provider.static.notificationsManager
        val context = view.context
        val textColor = foregroundColor.colorForCurrentTheme(context)

        view.findViewById<View>(R.id.m_settings_notifications_group).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.m_settings_notifications_title).apply {
            configuration.topicsTitle?.let { text = it }
            setTextColor(textColor)
        }
        view.findViewById<TextView>(R.id.m_settings_notifications_description).apply {
            if (configuration.topicsDescription.isNotBlank()) {
                text = configuration.topicsDescription
                visibility = View.VISIBLE
            }
            setTextColor(textColor)
        }
        view.findViewById<TextView>(R.id.m_settings_notifications_disabled).setTextColor(textColor)

        val topicsView = view.findViewById<LinearLayout>(R.id.m_settings_notification_topics)
        // A snapshot taken once; the switches show the subscriptions as they were when the page
        // was built.
        val subscribed = notificationsManager.subscribedTopicIds
        for (topic in configuration.topics) {
            val switch = SwitchCompat(context)
            // A topic without a name is labelled with its id.
            switch.text = topic.name ?: topic.id
            switch.setTextColor(textColor)
            switch.isChecked = subscribed.contains(topic.id)
            // Each toggle reaches the notifications manager at once; nothing here is saved
            // separately.
            switch.setOnCheckedChangeListener { _, isChecked -> notificationsManager.setTopicSubscribed(topic.id, isChecked) }
            topicsView.addView(switch, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        view.findViewById<Button>(R.id.m_settings_notification_settings_button).setOnClickListener {
            // Does nothing while no navigation coordinator is available.
            Provider.navigationCoordinator.value?.showPushNotificationSettingsUI()
        }
        updateNotificationsEnabled(view)
    }

    private fun updateNotificationsEnabled(view: View) {
        if (userProfile.pushNotificationsConfiguration == null) return
        val enabled = Provider.static.notificationsManager.areNotificationsEnabled
        // The notice shows when notifications are turned off for the app, whatever topics are
        // switched on.
        view.findViewById<View>(R.id.m_settings_notifications_disabled).visibility = if (enabled) View.GONE else View.VISIBLE
    }

    /**
     * Runs for the initial state and again for each login state emission.
     */
    private fun configureSignedIn(view: View, isUserAuthenticated: Boolean) {
        configureAccount(view, isUserAuthenticated)
        configureExtraGroups(view, isUserAuthenticated)
    }

    /**
     * The account entries, when the config offers signing in: the signed-in user with Sign out, or
     * Sign in, which opens the sign-in screen.
     */
    private fun configureAccount(view: View, isUserAuthenticated: Boolean) {
        if (!userProfile.isUserLoginEnabled) return
        view.findViewById<View>(R.id.m_settings_account_group).visibility = View.VISIBLE
        val userName = userProfile.userName
        view.findViewById<TextView>(R.id.m_settings_account_user).text = when {
            !isUserAuthenticated -> getString(R.string.m_settings_signed_out)
            // Signed in with a userName of "" or null gives the plain signed-in text instead of
            // one with a name.
            userName.isNullOrEmpty() -> getString(R.string.m_settings_signed_in)
            else -> getString(R.string.m_settings_signed_in_as, userName)
        }
        view.findViewById<View>(R.id.m_settings_sign_in_button).visibility = if (isUserAuthenticated) View.GONE else View.VISIBLE
        view.findViewById<View>(R.id.m_settings_sign_out_button).visibility = if (isUserAuthenticated) View.VISIBLE else View.GONE
    }

    /**
     * Signs the user out: the entitlements are dropped and fetched again for no one, which clears
     * the stored sign-in; the app's user state follows the sign-in state.
     */
    private fun signOut() {
        userProfile.setUserName(null)
        // When there is no entitlements provider, the basic authorization is cleared instead.
        DistEntitlementsProviderHolder.distEntitlementsProvider?.onSignOut() ?: userProfile.setBasicAuthorization(null)
    }

    /** (Re)builds the config's extra groups for a signed-in or signed-out user, after the page's own entries. */
    private fun configureExtraGroups(view: View, isUserAuthenticated: Boolean) {
        // A repeated state is skipped: two SIGNED_IN emissions in a row build the groups once.
        if (extraGroupsBuiltSignedIn == isUserAuthenticated) return
        // Without a settings configuration nothing is recorded as built, so each later call checks
        // the configuration again.
        val settingsConfiguration = userProfile.appConfig?.settingsViewConfiguration ?: return
        val container = view.findViewById<ViewGroup>(R.id.m_settings_container)

        // The old groups' click subscriptions end before the rebuild; the disposed bag is replaced
        // because a disposed bag cannot be reused.
        extraGroupsDisposeBag.dispose()
        extraGroupsDisposeBag = CompositeDisposable()
        // Removes the previous groups' cards so a rebuild does not add them a second time.
        extraGroupHolders.forEach { container.removeView(it.cardView) }

        // The container's current child count is passed so that the groups follow the entries
        // already in it.
        val (holders, clicks) = configureExtraGroups(
            settingsConfiguration.extraGroups,
            settingsConfiguration.displayConfig,
            container,
            container.childCount,
            layoutInflater,
            isUserAuthenticated,
        )
        extraGroupHolders = holders
        extraGroupsBuiltSignedIn = isUserAuthenticated
        // The clicks of the newly built groups only; the subscription lives in the fresh bag and
        // ends with the next rebuild.
        clicks.subscribeBy(onNext = ::onExtraButtonClick).disposeIn(extraGroupsDisposeBag)
    }

    private fun onExtraButtonClick(click: SettingsButtonClick) {
        when (click) {
            is SettingsButtonClick.ExternalUrl -> CommonIntentLauncher.openUrl(click.url, requireContext())
            is SettingsButtonClick.Asset -> {
                val fragment = AssetWebViewFragment.create(click.asset)
                // Presented on the newest fragment presenter; when there is none, nothing opens.
                Provider.fragmentPresenter.last { it?.presentFragment(fragment, "Settings asset") }
            }
        }
    }

    companion object {
        private const val KEY_SHOW_BACK_BUTTON = "show_back_button"
        private const val KEY_BACKGROUND_LIGHT = "background_light"
        private const val KEY_BACKGROUND_DARK = "background_dark"
        private const val KEY_FOREGROUND_LIGHT = "foreground_light"
        private const val KEY_FOREGROUND_DARK = "foreground_dark"

        /**
         * The page with a back button in its top bar when [showBackButton], on [backgroundColor],
         * its texts in [foregroundColor].
         */
        fun newInstance(showBackButton: Boolean, backgroundColor: ColorGroup, foregroundColor: ColorGroup): SettingsPageFragment =
            SettingsPageFragment().apply {
                // Kept in the arguments as plain values so the page gets its colours back when the
                // system recreates the fragment.
                arguments = Bundle().apply {
                    putBoolean(KEY_SHOW_BACK_BUTTON, showBackButton)
                    putInt(KEY_BACKGROUND_LIGHT, backgroundColor.light)
                    putInt(KEY_BACKGROUND_DARK, backgroundColor.dark)
                    putInt(KEY_FOREGROUND_LIGHT, foregroundColor.light)
                    putInt(KEY_FOREGROUND_DARK, foregroundColor.dark)
                }
            }
    }
}
