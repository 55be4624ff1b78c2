/*
 * Builds one full-screen page per gallery photo for a ViewPager. Each page is inflated, added to
 * the container and returned as its own key object, so destroyItem removes it and isViewFromObject
 * compares the two directly. The page's zoomable image forwards taps, swipe-to-dismiss and dismiss
 * progress to the constructor callbacks. The caption's opacity follows captionVisibility when the
 * page is created and fades while a dismiss drag proceeds. The photo itself loads asynchronously
 * through a Picasso instance obtained from Provider.
 */
package fi.selbenix.maggio.library.news.photogallery

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.squareup.picasso.Picasso

import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.imageUrlForPhotoGallery
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.standalone.R

/**
 * A [PagerAdapter] for paging through photo galleries.
 *
 */
class PhotoGalleryPageAdapter(
    private val context: Context,
    private val photoGallery: ArrayList<NewsPhoto>,
    private val tapListener: () -> Unit,
    private val captionVisibility: () -> Int,
    private val dismissListener: () -> Unit,
    private val dismissProgressListener: (dismissProgress: Float) -> Unit,
) : PagerAdapter() {

    private val layoutInflater = LayoutInflater.from(context)
    /**
     * Mapped once per adapter; setImageResource loads through it only in its success callback, so
     * a page can be shown before its image request starts.
     */
    private val picasso = Provider.picasso.single.map<Picasso> { it.photoGalleryPicasso }

    /**
     * @see [PagerAdapter.destroyItem]
     */
    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        // The item is the page view returned by instantiateItem, so the cast holds for every page
        // this adapter creates.
        container.removeView(item as View)
    }

    /**
     * @see [PagerAdapter.getCount]
     */
    override fun getCount(): Int = photoGallery.size

    /**
     * @see [PagerAdapter.instantiateItem]
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Not attached during inflation because inflate would then return the container rather
        // than the page; the page is added on the next line instead.
        val galleryItem = layoutInflater.inflate(R.layout.m_photo_gallery_item, container, false)
        container.addView(galleryItem)

        val image = galleryItem.findViewById<ZoomImageView>(R.id.m_gallery_photo)
        val captionContainerView = galleryItem.findViewById<FrameLayout>(R.id.m_gallery_photo_caption_container)
        val caption = galleryItem.findViewById<TextView>(R.id.m_gallery_photo_caption)

        // Configure caption view position and visibility
        captionContainerView.alpha = if (captionVisibility() == View.VISIBLE) 1f else 0f

        val newsPhoto = photoGallery[position]

        image.setOnClickListener {
            tapListener()
        }
        image.isSwipeToDismissEnabled = true
        image.setOnDismiss {
            dismissListener()
        }
        // With captions visible, a progress of 0.25 sets the caption alpha to 0.75; hidden
        // captions stay at alpha 0, and the outer listener is told the progress in both cases.
        image.setDismissProgressListener { dismissProgress ->
            if (captionVisibility() == View.VISIBLE) {
                captionContainerView.alpha = 1f - dismissProgress
            }
            dismissProgressListener(dismissProgress)
        }
        setImageResource(image, newsPhoto)

        caption.text = newsPhoto.caption

        return galleryItem
    }

    /**
     * @see [PagerAdapter.isViewFromObject]
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    // region Image handling

    private fun setImageResource(imageView: ImageView, newsPhoto: NewsPhoto) {
        val imageUrl = imageUrlForPhotoGallery(context, newsPhoto)
        // RGB_565 stores two bytes per pixel instead of four and drops the alpha channel.
        picasso.success { currentPicasso ->
            currentPicasso.load(imageUrl)
                .config(Bitmap.Config.RGB_565)
                .into(imageView)
        }
    }

    // endregion
}
