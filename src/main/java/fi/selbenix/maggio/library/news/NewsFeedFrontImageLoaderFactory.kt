package fi.selbenix.maggio.library.news

import android.widget.ImageView

/** Puts the list images of a feed's articles into the image views of its news list. */
interface NewsFeedFrontImageLoaderFactory {
    /** Starts showing the list image of [article] in [imageView], replacing any earlier request. */
    fun loadImage(imageView: ImageView, article: NewsArticle)

    /** Stops any image request of [imageView] and clears it. */
    fun cancel(imageView: ImageView)
}
