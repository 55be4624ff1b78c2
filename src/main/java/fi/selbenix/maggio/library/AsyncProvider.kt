package fi.selbenix.maggio.library

/**
 * What an app instance offers once the app config is known; [StandaloneApp.init] publishes it as
 * Provider.async. The services callers read from it (entitlementsProvider, oauth2LoginManager,
 * newsNetworking, newsFeedProviderFactory, adViewProviderRegistry, savedArticlesService, ...) are
 * declared here as their classes come into the build.
 */
interface AsyncProvider
