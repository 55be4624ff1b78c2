package fi.selbenix.maggio.library

import android.content.SharedPreferences
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.news.LocalAssetUrlInterceptor
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.util.ForegroundToastPoster

/**
 * The objects LibraryApplication builds once per process, before any app config is known; they
 * outlive every app instance.
 */
class StaticProvider(
    val appInstallIdentifier: AppInstallIdentifier,
    val launchLogListener: AppLaunchLogForwarder,
    val appdataNetworking: AppdataNetworking,
    val assetPackHtmlProvider: AssetPackHtmlProvider,
    val assetPackProvider: AssetPackProvider,
    val frontSectionChangeNotifier: FrontSectionChangeNotifier,
    val globalPreferences: SharedPreferences,
    val localNewsFeedIdListManager: LocalNewsFeedIdListManager,
    val urlDownloadQueue: URLDownloadQueue,
    val notificationsManager: NotificationsManager,
    val pushNotificationConfigProvider: PushNotificationConfigProvider,
    val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator,
    val screenTracker: ScreenTracker,
    val standaloneState: StandaloneState,
    val toastPoster: ForegroundToastPoster,
    val urlAsyncFactory: UrlAsyncFactory,
    val userProfile: UserProfile,
    val localAssetUrlInterceptor: LocalAssetUrlInterceptor,
    val newsArticleHttpUrlFactory: NewsArticleHttpUrlFactory,
)
