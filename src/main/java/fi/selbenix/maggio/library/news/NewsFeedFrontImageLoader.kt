/*
 * Binds one ImageView to an article's front image held in a shared image store, and loads the
 * image files through Picasso. The loader registers itself as a store listener when it is
 * constructed. loadArticleFrontImage records the requested path and asks the store to load it. The
 * store's availability callback then resolves the stored file and displays it on the UI thread.
 * requestedImagePath and invalidated keep a reused view from showing a stale image.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import android.widget.ImageView
import com.squareup.picasso.Picasso
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.Provider
import fi.selbenix.rxjava.Single

class NewsFeedFrontImageLoader(
    private val imagesStore: NewsFeedFrontImagesStore,
    private val pathProvider: (String) -> String,
    val imageView: ImageView,
    private val assetPack: AssetPack?,
) : NewsFeedFrontImagesStore.NewsFeedFrontImagesStoreListener {
    /**
     * This is the path of the image the view currently wants; notifications for any other path are
     * ignored.
     */
    var requestedImagePath: String? = null
    var invalidated = false

    val picasso: Single<Picasso> = Provider.picasso.single.map { it.picasso }

    val mainThreadExecutor = UiThreadExecutor

    init {
        imagesStore.addListener(this)
    }

    private fun loadImageFromPath(path: String) {
        // RGB_565 uses half the memory per pixel of ARGB_8888; fit and centerCrop size the bitmap
        // to the view's bounds.
        picasso.success{
            it.load("file://$path")
                .config(Bitmap.Config.RGB_565)
                .fit()
                .centerCrop()
                .let {
                    // Keep the current image visible until the new one is loaded
                    if (imageView.drawable != null) {
                        it.placeholder(imageView.drawable)
                            .noFade()
                    } else {
                        it
                    }
                }
                .into(imageView)
        }
    }

    override fun imageAvailableAtPath(path: String) {
        if (invalidated) {
            return
        }

        if (requestedImagePath != path) {
            return
        }

        imagesStore.storedImagePath(path) { storedImagePath -> storedImagePath?.let {
            mainThreadExecutor.execute {
                // These checks are repeated on the main thread because the view may have been
                // rebound or invalidated while the store resolved the path.
                if (requestedImagePath == path) {
                    if (!invalidated) {
                        picasso.success{
                            it.cancelRequest(imageView)
                        }

                        loadImageFromPath(it)
                    }
                }
            }
        } ?: return@storedImagePath }
    }

    fun invalidate() {
        invalidated = true
        picasso.success{
            it.cancelRequest(imageView)
        }
    }

    fun loadArticleFrontImage(article: NewsArticle) {
        val articleId = article.uuid().toString()
        val imagePath = pathProvider(articleId)

        // Clearing the view only when the path changes avoids a flash when the same article is
        // rebound; a new path drops the old image and any pending request.
        if (requestedImagePath != imagePath) {
            picasso.success{
                it.cancelRequest(imageView)
            }
            imageView.setImageDrawable(null)
        }
        requestedImagePath = imagePath

        invalidated = false

        imagesStore.loadImage(imagePath)
    }

    fun loadPlaceholder() {
        val imagePath = assetPack?.getFilePath("list_image_placeholder_small_two_column.png")
        imagePath?.let { path ->
            loadImageFromPath(path)
        } ?: return
    }

    fun placeholderIsAvailable(): Boolean {
        return (assetPack?.getFilePath("list_image_placeholder_small_two_column.png")) != null
    }
}
