package fi.selbenix.maggio.library

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry
import fi.selbenix.maggio.library.analytics.AnalyticsContextUpdater
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.event.ActivityLoggersCreator
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService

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
}
