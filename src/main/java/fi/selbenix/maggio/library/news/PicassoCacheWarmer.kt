/*
 * Warms Picasso's image cache in the background. precacheImages hands the list to a CPU executor,
 * which drops URLs already in seenURLs. Once the Picasso Single emits, each remaining URL is
 * fetched at low priority and then recorded, so later calls skip it.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Bitmap

import com.squareup.picasso.Picasso

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.rxjava.Single

import java.net.URL

object PicassoCacheWarmer {
    private val picasso : Single<Picasso> = Provider.picasso.single.map { it.picasso }
    private val executer = ExecutorPool.cpuExecutor
    /**
     * Grows only: a URL is added once its fetch has been issued, and nothing removes it.
     */
    private var seenURLs = LinkedHashSet<URL>()

    fun precacheImages(urls: List<URL>) {
        executer.execute {
            subscribeUnseen(urls)
        }
    }

    private fun subscribeUnseen(urls: List<URL>) {
        val unseenURLs = urls.filter(fun(url: URL) : Boolean {
            if (!seenURLs.contains(url)) {
                return true
            }
            return false
        })
        picasso.subscribeBy {
            for (url in unseenURLs) {
                // fetch() warms the cache without a target, and RGB_565 decodes at 2 bytes per
                // pixel instead of 4.
                it.load(url.toString())
                    .config(Bitmap.Config.RGB_565)
                    .priority(Picasso.Priority.LOW)
                    .fetch()
                seenURLs.add(url)
            }
        }
    }
}
