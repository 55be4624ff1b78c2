package fi.selbenix.maggio.library

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry
import fi.selbenix.maggio.library.analytics.AnalyticsContextUpdater
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.event.ActivityLoggersCreator
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.login.OAuth2LoginManager
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import fi.selbenix.maggio.library.news.NewsNetworking
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import fi.selbenix.maggio.library.paywall.PaywallAccess

/**
 * What an app instance offers once the app config is known; [StandaloneApp.init] publishes it as
 * Provider.async. The services callers read from it (entitlementsProvider, oauth2LoginManager,
 * newsNetworking, newsFeedProviderFactory, adViewProviderRegistry, savedArticlesService, ...) are
 * declared here as their classes come into the build.
 */
interface AsyncProvider {
    /**
     * Makes each library screen's purchase manager; null when the app has no in-app purchases.
     * Without it, the screens' purchase and restore requests fail.
     */
    val purchaseManagerFactory: PurchaseManager.Factory?

    /**
     * The user's saved articles (reading list); null when the app has none. Its loginRequired
     * signal makes the library screen ask the user to sign in.
     */
    val savedArticlesService: SavedArticlesService?

    /** Makes the analytics loggers that live with one library activity. */
    val activityLoggersCreator: ActivityLoggersCreator

    /** Tells the analytics loggers which screen and article the user is on. */
    val analyticsContextUpdater: AnalyticsContextUpdater

    /** The ad views of the library screens, made with the context of the activity on screen. */
    val adViewProviderRegistry: AdViewProviderRegistry

    /** The consent tool (CMP); null when the app config names none. */
    val privacyPolicyConsent: PrivacyPolicyConsentInterface?

    /**
     * Signs the user in with the app config's OAuth 2 service (oauth2_configuration); null when the
     * config names none.
     */
    val oauth2LoginManager: OAuth2LoginManager?

    /** Whether the user is signed in, and each change of it. */
    val loginStateProvider: LoginStateProvider

    /**
     * The paywall: the user's access as the purchase-flow pages see it. Null when the app has no
     * paywall; then the library screens show no sign-in, register or paywall pages.
     */
    val paywall: PaywallAccess?

    /** Asks for a store review when the books library finds the moment right; null without books. */
    val reviewPromptManager: ReviewPromptManager?

    /**
     * The client of the remote articles service (the app config's news article base URL); null when
     * the app has no news.
     */
    val newsNetworking: NewsNetworking?

    /** Makes and keeps the providers of the news feeds (one per feed URL); null without news. */
    val newsFeedProviderFactory: NewsFeedProviderFactory?

    /** The user's entitlements and token; null when the config names no entitlements service. */
    val entitlementsProvider: EntitlementsProvider?
}
