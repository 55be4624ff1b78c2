/*
 * Holds the app's shared services in one process-wide object that callers reach directly. `static`
 * must be assigned once before any read. Fields with ProviderSingleWrapper or
 * ProviderSingleOptionalWrapper hold services typed for app lifetime, and fields with
 * ProviderActivityLifecycleCurrentValueWrapper hold values tied to the activity lifecycle.
 * Assigning `async` pushes the new value into `asyncWrapper`, which is what asyncSingle and
 * asyncOptionalSingle read from, so their callers get a value after `async` is set.
 */
package fi.selbenix.maggio.library

import android.content.Context
import androidx.core.view.WindowInsetsCompat
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderActivityLifecycleCurrentValueWrapper
import fi.selbenix.common.promise.ProviderCurrentValueWrapper
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.promise.nonNullSingle
import fi.selbenix.maggio.library.billing.operations.IapRestorer
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.NewsArticleOpenerFactory
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.ui.LibraryViewController
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.maggio.library.util.PicassoProvider
import fi.selbenix.rxjava.Single
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import org.chromium.net.CronetEngine

internal object Provider {
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, so setup
     * must assign it before any caller touches it.
     */
    lateinit var static: StaticProvider
    val adManager: ProviderSingleWrapper<AdManager> = ProviderSingleWrapper()
    val editionsStandalone: ProviderSingleOptionalWrapper<EditionsStandalone> = ProviderSingleOptionalWrapper()
    val bookLibraryController: ProviderSingleOptionalWrapper<BookLibraryController> = ProviderSingleOptionalWrapper()

    val sharedCronetEngine: ProviderSingleWrapper<CronetEngine> = ProviderSingleWrapper()
    val picasso: ProviderSingleWrapper<PicassoProvider> = ProviderSingleWrapper()
    val newsCache: ProviderSingleOptionalWrapper<NewsCache> = ProviderSingleOptionalWrapper()
    val localNewsFeedIdListManager: ProviderSingleWrapper<LocalNewsFeedIdListManager> = ProviderSingleWrapper()
    val tabGroupConfigProvider: ProviderSingleWrapper<TabGroupConfigProvider> = ProviderSingleWrapper()

    val activityScope: ProviderActivityLifecycleCurrentValueWrapper<CoroutineScope> = ProviderActivityLifecycleCurrentValueWrapper()
    val newsArticleOpenerFactory: ProviderActivityLifecycleCurrentValueWrapper<NewsArticleOpenerFactory> = ProviderActivityLifecycleCurrentValueWrapper()
    val universalLinkOpener: ProviderActivityLifecycleCurrentValueWrapper<IUniversalLinkOpener> = ProviderActivityLifecycleCurrentValueWrapper()
    val fragmentPresenter: ProviderActivityLifecycleCurrentValueWrapper<FragmentPresenter> = ProviderActivityLifecycleCurrentValueWrapper()
    val purchaseFlowViewPresenterFactory: ProviderActivityLifecycleCurrentValueWrapper<PurchaseFlowViewPresenterFactory> = ProviderActivityLifecycleCurrentValueWrapper()
    val libraryViewController: ProviderActivityLifecycleCurrentValueWrapper<LibraryViewController> = ProviderActivityLifecycleCurrentValueWrapper()
    val navigationCoordinator: ProviderActivityLifecycleCurrentValueWrapper<NavigationCoordinator> = ProviderActivityLifecycleCurrentValueWrapper()
    val uiContext: ProviderActivityLifecycleCurrentValueWrapper<Context> = ProviderActivityLifecycleCurrentValueWrapper()
    val iapRestorer: ProviderActivityLifecycleCurrentValueWrapper<IapRestorer> = ProviderActivityLifecycleCurrentValueWrapper()
    val windowInsets: ProviderActivityLifecycleCurrentValueWrapper<WindowInsetsCompat> = ProviderActivityLifecycleCurrentValueWrapper()

    /**
     * Whether the user's entitlements are settled: false while the launch's automatic restore of
     * purchases syncs them, when a purchase screen's sync shows no result of its own.
     */
    val entitlements: MutableStateFlow<Boolean> = MutableStateFlow(true)

    /**
     * Null until set, and may be set back to null.
     */
    var async: AsyncProvider? = null
        set(value) {
            // Storing the field before publishing means any code that reads `async` while the
            // wrapper update runs sees the new value, not the old one.
            field = value
            // Setting null still publishes, as an Optional holding null, so subscribers see the
            // cleared state.
            asyncWrapper.update(Optional(value))
        }

    val asyncWrapper: ProviderCurrentValueWrapper<Optional<AsyncProvider>> = ProviderCurrentValueWrapper()

    /**
     * The `it!!` assumes the value from nonNullSingle is non-null. A null would throw
     * NullPointerException inside the mapping, so the Single would fail instead of emitting.
     */
    fun <T : Any> asyncSingle(block: AsyncProvider.() -> T): Single<T> =
        asyncWrapper.nonNullSingle().map { it!!.block() }

    /**
     * Unlike asyncSingle, a null result from block is allowed here. It is wrapped in Optional, so
     * the Single emits an empty Optional rather than failing.
     */
    fun <T : Any> asyncOptionalSingle(block: AsyncProvider.() -> T?): Single<Optional<T>> =
        asyncWrapper.nonNullSingle().map { Optional(it!!.block()) }
}
