package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences
import android.view.ViewGroup
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.PurchaseManager
import kotlinx.coroutines.CoroutineScope
import java.util.Collections

/**
 * Shows the app config's welcome views (`show_on_launch_configurations`, asset pack pages) over
 * the library at launch. Each view is shown while it is due: fewer times than its display limit
 * so far (counted in [preferences]; counts an older app version kept in [legacyPreferences] are
 * taken over), not yet in this app start, and only for signed-out users or users without access
 * when so configured. Purchases, restores and sign-in asked for on the page go through
 * [purchaseManager] like on the other purchase-flow pages.
 */
class WelcomeViewPresenter(
    private val assetPackHtmlProvider: AssetPackHtmlProvider,
    private val fragmentContainer: ViewGroup,
    private val preferences: SharedPreferences,
    private val legacyPreferences: SharedPreferences,
    private val purchaseManager: PurchaseManager?,
    private val paywallIapContext: PaywallIapContext,
    private val paywallAccess: PaywallAccess?,
    private val userProfile: UserProfile,
    private val coroutineScope: CoroutineScope,
) {
    private var shown: Shown? = null

    private class Shown(
        val configuration: ShowOnLaunchConfiguration,
        val presenter: PurchaseFlowViewPresenter,
        val onFinished: MutableList<() -> Unit>,
    )

    /**
     * A moment when a welcome view may appear (launch, return to the library, a sign-in or
     * sign-out). Shows the first due view and calls [onFinished] once it has closed; calls
     * [onFinished] at once when no view is due. A view on screen that is no longer due (the user
     * signed in, or got access) is closed.
     */
    fun opportuneTimeToDisplayWelcomeView(onFinished: () -> Unit) {
        val current = shown
        if (current != null) {
            if (conditionsHold(current.configuration)) {
                current.onFinished.add(onFinished)
            } else {
                Log.debug("Welcome view ${current.configuration.recordKey} no longer due, closing it")
                current.onFinished.add(onFinished)
                close(current)
            }
            return
        }
        val configurations = userProfile.appConfig?.showOnLaunchConfigurations.orEmpty()
        for (configuration in configurations) {
            if (isDue(configuration) && present(configuration, onFinished)) {
                return
            }
        }
        onFinished()
    }

    /**
     * The store had an active subscription that the server has now been sent: a welcome view
     * meant for users without access is closed.
     */
    fun notifyOnRestoredPurchases() {
        val current = shown ?: return
        if (current.configuration.withoutAccessOnly == true) {
            Log.debug("Purchases restored, closing welcome view ${current.configuration.recordKey}")
            close(current)
        }
    }

    private fun isDue(configuration: ShowOnLaunchConfiguration): Boolean {
        val key = configuration.recordKey ?: return false
        if (key in shownInThisProcess) return false
        if (displayCount(key) >= configuration.maximumDisplayCount) return false
        return conditionsHold(configuration)
    }

    private fun conditionsHold(configuration: ShowOnLaunchConfiguration): Boolean {
        if (configuration.signedOutOnly == true && userProfile.isAuthenticated) return false
        if (configuration.withoutAccessOnly == true && paywallAccess?.hasAccess == true) return false
        return true
    }

    private fun present(configuration: ShowOnLaunchConfiguration, onFinished: () -> Unit): Boolean {
        val key = configuration.recordKey ?: return false
        val asset = configuration.asset ?: return false
        val presenter = PurchaseFlowViewPresenter(
            htmlFile = { assetPackHtmlProvider.file(asset) },
            parentView = fragmentContainer,
            access = legacyAccessInformation(),
            coroutineScope = coroutineScope,
            initialContext = "",
            configuration = PurchaseFlowViewPresenter.Configuration(showCustomBorder = false, closeable = true),
            mediaUploadHelper = null,
            assetPackHtmlProvider = assetPackHtmlProvider,
            paywallAccess = paywallAccess,
            paywallIapContext = paywallIapContext,
        )
        val entry = Shown(configuration, presenter, mutableListOf(onFinished))
        presenter.setListener(PurchaseFlowInteractor(presenter, purchaseManager, paywallIapContext) { finished(entry) })
        if (!presenter.presentView()) {
            return false
        }
        shown = entry
        shownInThisProcess.add(key)
        preferences.edit().putInt(COUNT_PREFIX + key, displayCount(key) + 1).apply()
        Log.debug("Showing welcome view $key")
        return true
    }

    private fun close(entry: Shown) {
        entry.presenter.dispose(true)
        finished(entry)
    }

    private fun finished(entry: Shown) {
        if (shown === entry) {
            shown = null
        }
        val callbacks = entry.onFinished.toList()
        entry.onFinished.clear()
        callbacks.forEach { it() }
    }

    /** How many times the view [key] has been shown; a count kept by an older version is taken over. */
    private fun displayCount(key: String): Int {
        val prefKey = COUNT_PREFIX + key
        if (!preferences.contains(prefKey) && legacyPreferences.contains(prefKey)) {
            val legacy = legacyPreferences.getInt(prefKey, 0)
            preferences.edit().putInt(prefKey, legacy).apply()
            legacyPreferences.edit().remove(prefKey).apply()
            return legacy
        }
        return preferences.getInt(prefKey, 0)
    }

    companion object {
        private const val PREFERENCES_NAME = "fi.selbenix.maggio.library.paywall.WelcomeViewPresenter"
        private const val COUNT_PREFIX = "fi.selbenix.maggio.library.WelcomeView.displayCount."

        /** Views shown since the app started: each at most once per start, in any library screen. */
        private val shownInThisProcess: MutableSet<String> = Collections.synchronizedSet(HashSet())

        /** The preferences the display counts are kept in. */
        @JvmStatic
        fun preferences(context: Context): SharedPreferences =
            (context.applicationContext ?: context).getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }
}
