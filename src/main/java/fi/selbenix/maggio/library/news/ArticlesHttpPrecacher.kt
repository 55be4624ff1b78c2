/*
 * Watches a stream of article lists and, for each list it emits, fetches every article on a shared
 * background executor, then fetches that article's assets and gallery photos. The subscription is
 * kept in a composite disposable until dispose() is called.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.util.concurrent.Executor

class ArticlesHttpPrecacher(
    private val context: Context,
    private val newsNetworking: NewsNetworking,
    articles: Observable<List<NewsArticle>>
) {

    private val disposeBag = CompositeDisposable()
    private val backgroundExecutor: Executor = ExecutorPool.networkCpuPool

    init {
        // Subscribing in init means fetching starts as soon as the object is built.
        articles.subscribeBy(onNext = { precacheArticles(it) }).disposeIn(disposeBag)
    }

    fun dispose() {
        disposeBag.dispose()
    }

    private fun precacheArticles(articles: List<NewsArticle>) {
        articles.forEach {
            // Each article gets its own executor task, so a list of 10 articles queues 10 separate
            // fetch jobs.
            backgroundExecutor.execute {
                val article = newsNetworking.fetchArticle(it)

                // A null fetch result skips the asset and photo fetches for that article.
                article?.let {
                    precacheArticleAssets(article, article.assets)
                    precacheArticlePhotos(article, article.photoGalleries)
                }
            }
        }
    }

    private fun precacheArticleAssets(article: NewsArticleFeedArticle, assets: List<NewsAsset>?) {
        assets ?: return

        assets.forEach {
            newsNetworking.fetchArticleAsset(article, it.localName)
        }
    }

    private fun precacheArticlePhotos(article: NewsArticleFeedArticle, photoGalleries: List<List<NewsPhoto>>?) {
        photoGalleries ?: return

        photoGalleries.flatten().forEach {
            // A photo with no local name is skipped completely, including its image URL fetch.
            val localName = it.localName ?: return@forEach

            // Only photos flagged requiredByHtml are also fetched as article assets. Every photo
            // with a local name is fetched by URL.
            if (it.requiredByHtml) {
                newsNetworking.fetchArticleAsset(article, localName)
            }
            newsNetworking.fetchPhoto(imageUrlForPhotoGallery(context, it))
        }
    }
}
