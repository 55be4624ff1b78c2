package fi.selbenix.maggio.library.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.login.OAuth2LoginManager
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter
import kotlinx.coroutines.CoroutineScope

/**
 * Shows the library activity's modal screens: the privacy policy and welcome view at launch, and
 * the asset pack's sign-in, register and paywall pages and other asset pages when a link or a
 * service asks for them. Every presenter is optional: one that is missing (no paywall, no asset
 * pack, nothing configured) makes its request do nothing, and the launch steps just continue.
 *
 * The activity calls [invalidate] when it is destroyed; requests after that do nothing.
 */
class NavigationCoordinator(
    private var privacyPolicyPresenter: PrivacyPolicyPresenter?,
    private var welcomeViewPresenter: WelcomeViewPresenter?,
    private var signInViewPresenter: PurchaseFlowViewPresenter?,
    private var registerViewPresenter: PurchaseFlowViewPresenter?,
    private var purchaseFlowViewPresenterRestoreFlow: PurchaseFlowViewPresenter?,
    private var purchaseFlowViewPresenterPurchaseFlow: PurchaseFlowViewPresenter?,
    private var purchaseFlowViewPresenterFactory: PurchaseFlowViewPresenterFactory?,
    private var fragmentPresenter: FragmentPresenter?,
    private val userProfile: UserProfile,
    private var oauth2LoginManager: OAuth2LoginManager?,
    private var context: Context?,
    private val coroutineScope: CoroutineScope,
) {
    private var invalidated = false

    /** An asset page opened by [showViewFromAsset] that has not closed itself yet. */
    private var assetViewPresenter: PurchaseFlowViewPresenter? = null

    /**
     * Shows the privacy policy when it has not been handled yet, then calls [onFinished]. Without a
     * privacy policy presenter [onFinished] is called right away.
     */
    fun showModalPrivacyPolicyFragmentIfNeeded(onFinished: () -> Unit) {
        if (invalidated) return
        val presenter = privacyPolicyPresenter
        if (presenter == null) {
            onFinished()
            return
        }
        presenter.presentIfNeeded {
            if (!invalidated) onFinished()
        }
    }

    /**
     * Gives the welcome view its chance to appear (it decides itself whether it is due), then calls
     * [onFinished]. Without a welcome view (none configured) [onFinished] is called right away.
     */
    fun showModalWelcomeViewIfNeeded(onFinished: () -> Unit) {
        if (invalidated) return
        val presenter = welcomeViewPresenter
        if (presenter == null) {
            onFinished()
            return
        }
        presenter.opportuneTimeToDisplayWelcomeView {
            if (!invalidated) onFinished()
        }
    }

    /**
     * Opens the sign-in page. [parameters] are the link's parameters; [articleContext] the article
     * the request came from, if any.
     */
    fun showModalSignInView(parameters: Map<String, String>, articleContext: ArticleContext? = null) {
        present(signInViewPresenter, "sign-in", parameters, articleContext)
    }

    /** Opens the register page; arguments as in [showModalSignInView]. */
    fun showModalRegisterUserView(parameters: Map<String, String>, articleContext: ArticleContext? = null) {
        present(registerViewPresenter, "register", parameters, articleContext)
    }

    /** Opens the purchase paywall page. */
    fun showIapPaywallView(parameters: Map<String, String>) {
        present(purchaseFlowViewPresenterPurchaseFlow, "paywall", parameters, null)
    }

    private fun present(
        presenter: PurchaseFlowViewPresenter?,
        page: String,
        parameters: Map<String, String>,
        articleContext: ArticleContext?,
    ) {
        if (invalidated) return
        if (presenter == null) {
            // No paywall or no asset pack in this app: there is no page to show.
            Log.warn("No $page page to show (no paywall or asset pack)")
            return
        }
        Log.debug("Showing the $page page (from article ${articleContext?.article})")
        presenter.presentView(parameters)
    }

    /**
     * Opens the asset pack page [assetId] over the library. [html] is the page content the link
     * named; the page itself is loaded from the asset pack.
     */
    fun showViewFromAsset(assetId: String, html: String) {
        if (invalidated) return
        val factory = purchaseFlowViewPresenterFactory ?: run {
            Log.warn("No asset page '$assetId' can be shown: no asset pack or paywall")
            return
        }
        assetViewPresenter?.dispose(false)
        val presenter = factory.presenterFromAsset(
            assetName = assetId,
            coroutineScope = coroutineScope,
            configuration = PurchaseFlowViewPresenter.Configuration(showCustomBorder = false, closeable = true),
            mediaUploadHelper = null,
        ) {
            assetViewPresenter = null
        } ?: return
        Log.debug("Showing asset page '$assetId' (${html.length} characters given)")
        assetViewPresenter = presenter
        presenter.presentView()
    }

    /** Opens the system's notification settings of this app, where the user turns push notifications on or off. */
    fun showPushNotificationSettingsUI() {
        if (invalidated) return
        val context = context ?: return
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.warn("No notification settings screen: $e")
        }
    }

    /** Removes the shown pages and lets go of the activity; later requests do nothing. */
    fun invalidate() {
        invalidated = true
        listOfNotNull(
            signInViewPresenter,
            registerViewPresenter,
            purchaseFlowViewPresenterRestoreFlow,
            purchaseFlowViewPresenterPurchaseFlow,
            assetViewPresenter,
        ).forEach { it.dispose(false) }
        privacyPolicyPresenter = null
        welcomeViewPresenter = null
        signInViewPresenter = null
        registerViewPresenter = null
        purchaseFlowViewPresenterRestoreFlow = null
        purchaseFlowViewPresenterPurchaseFlow = null
        purchaseFlowViewPresenterFactory = null
        assetViewPresenter = null
        fragmentPresenter = null
        oauth2LoginManager = null
        context = null
    }
}
