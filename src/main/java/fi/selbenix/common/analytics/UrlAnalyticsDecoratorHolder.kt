package fi.selbenix.common.analytics

/** Holds the app's [UrlAnalyticsDecorator], if the app sets one. */
object UrlAnalyticsDecoratorHolder {
    @Volatile
    private var decorator: UrlAnalyticsDecorator? = null

    /** The decorator set with [setDecorator], or null. */
    fun decorator(): UrlAnalyticsDecorator? = decorator

    fun setDecorator(decorator: UrlAnalyticsDecorator?) {
        this.decorator = decorator
    }
}
