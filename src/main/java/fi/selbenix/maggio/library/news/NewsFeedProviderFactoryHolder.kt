package fi.selbenix.maggio.library.news

/**
 * The app's [NewsFeedProviderFactory], set once the app is configured.
 */
object NewsFeedProviderFactoryHolder {
    @Volatile
    var factory: NewsFeedProviderFactory? = null
}
