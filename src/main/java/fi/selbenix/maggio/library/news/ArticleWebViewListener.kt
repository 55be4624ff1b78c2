package fi.selbenix.maggio.library.news

import android.app.Activity
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * Hears what an article page asks of the app through its links: `gallery:<gallery>/<photo>` opens
 * the article's photo gallery number <gallery> (of its description, fetched through [httpServer])
 * at photo <photo> ([getOpenGalleryObservable]); `signin:` asks the user to sign in
 * ([getOpenSignInObservable]); other links away from the article open in the browser.
 * [view] is the reader's view and [overlayContainer] the container over the page.
 */
class ArticleWebViewListener(
    private val context: Activity,
    private val view: View,
    private val overlayContainer: ViewGroup,
    private val httpServer: NewsArticleHttpServerFullArticleProvider,
) {
    private val openGallery = PublishSubject.create<Triple<List<NewsPhoto>, Int, NewsArticleFeedArticle>>()
    private val openSignIn = PublishSubject.create<Unit>()

    fun getOpenGalleryObservable(): Observable<Triple<List<NewsPhoto>, Int, NewsArticleFeedArticle>> = openGallery

    fun getOpenSignInObservable(): Observable<Unit> = openSignIn

    /** True when [url] was one of the page's commands to the app (and was handled). */
    fun onPageCommand(article: NewsArticle, url: String): Boolean {
        val uri = Uri.parse(url)
        return when (uri.scheme) {
            GALLERY_SCHEME -> {
                val (gallery, photo) = uri.schemeSpecificPart.split("/").map { it.toIntOrNull() ?: 0 } + listOf(0, 0)
                ExecutorPool.networkCpuPool.execute {
                    val fullArticle = httpServer.getFullArticle(article)
                    val photos = fullArticle?.photoGalleries?.getOrNull(gallery)
                    if (fullArticle == null || photos.isNullOrEmpty()) {
                        Log.warn("Article ${article.publisherId} has no photo gallery $gallery")
                    } else {
                        UiThreadExecutor.execute { openGallery.onNext(Triple(photos, photo.coerceIn(photos.indices), fullArticle)) }
                    }
                }
                true
            }
            SIGN_IN_SCHEME -> {
                openSignIn.onNext(Unit)
                true
            }
            else -> false
        }
    }

    /** Opens [url] in the browser; true when it was taken. */
    fun onExternalLink(url: String): Boolean {
        CommonIntentLauncher.openUrlInExternalBrowser(url, context)
        return true
    }

    private companion object {
        const val GALLERY_SCHEME = "gallery"
        const val SIGN_IN_SCHEME = "signin"
    }
}
