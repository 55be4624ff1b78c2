/*
 * Builds the gallery screen in code from the Bundle that newInstance writes: a black FrameLayout
 * holding a ViewPager of the photos, with a counter TextView on top. The page adapter calls back
 * into the fragment for taps, for dismissal and for drag progress, which fades the black
 * background. captionVisibility is shared state: the adapter reads it through a lambda, while
 * toggleCaptions flips it and animates the pages already present. The pager reference lives only
 * between onCreateView and onDestroyView.
 */
package fi.selbenix.maggio.library.news.photogallery

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.model.NewsPhoto

/**
 * An article's photo gallery: its photos paged side by side from the one picked, with their
 * captions and a "2 / 5" counter; a tap shows or hides the captions, swiping a photo away (or
 * back) closes the gallery. [newInstance] names the article and where it was opened from
 * (its section, and the screen: "article").
 */
class PhotoGalleryFragment : Fragment() {
    /**
     * Read by the adapter through the captionVisibility lambda; toggleCaptions switches it between
     * VISIBLE and INVISIBLE.
     */
    private var captionVisibility = View.VISIBLE
    /**
     * Kept so toggleCaptions can reach the pages; cleared in onDestroyView so the fragment holds
     * no views after they are gone.
     */
    private var pager: ViewPager? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val arguments = requireArguments()
        // From API 33 the typed getSerializable is used, and before that the deprecated untyped
        // one. Either result is cast to List<NewsPhoto> and copied into a new ArrayList.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val photos = ArrayList(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments.getSerializable(ARG_PHOTOS, ArrayList::class.java)
            } else {
                arguments.getSerializable(ARG_PHOTOS)
            } as List<NewsPhoto>
        )
        val root = FrameLayout(context).apply { setBackgroundColor(Color.BLACK) }
        val counter = TextView(context).apply {
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }
        // The pager is created in code, so it gets a generated id; views without an id are skipped
        // when the hierarchy's state is saved.
        val pager = ViewPager(context).apply { id = View.generateViewId() }
        // Drag progress from 0 to 1 fades the background. For example, progress 0.4 gives alpha
        // (0.6 × 255).toInt() = 153, and progress 1 makes it fully transparent.
        pager.adapter = PhotoGalleryPageAdapter(
            context,
            photos,
            tapListener = { toggleCaptions() },
            captionVisibility = { captionVisibility },
            dismissListener = { close() },
            dismissProgressListener = { progress -> root.background.alpha = ((1f - progress) * 255).toInt() },
        )
        // Added before currentItem is set, so a selection other than the current page also updates
        // the counter through this listener.
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Positions are 0-based and the counter 1-based, so page index 2 of 5 photos shows
                // "3 / 5".
                counter.text = "${position + 1} / ${photos.size}"
            }
        })
        // Clamps the stored index into the photo range: with 5 photos, 7 becomes 4 and -1 becomes
        // 0. With no photos the upper bound is raised to 0, so coerceIn(0, 0) gives 0 instead of
        // throwing on an empty range.
        val selection = arguments.getInt(ARG_SELECTION).coerceIn(0, (photos.size - 1).coerceAtLeast(0))
        pager.currentItem = selection
        // The page listener only hears changes, so when the selection is already the pager's page
        // (for example 0) the counter would otherwise stay empty.
        counter.text = "${selection + 1} / ${photos.size}"
        this.pager = pager
        root.addView(pager, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Added after the pager, so the counter is drawn above the photos along the top edge.
        root.addView(counter, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        return root
    }

    override fun onDestroyView() {
        pager = null
        super.onDestroyView()
    }

    /**
     * The flip happens before the null check, so the state still changes when the view is gone,
     * and only the alpha animation is skipped.
     */
    private fun toggleCaptions() {
        captionVisibility = if (captionVisibility == View.VISIBLE) View.INVISIBLE else View.VISIBLE
        val alpha = if (captionVisibility == View.VISIBLE) 1f else 0f
        val pager = pager ?: return
        for (i in 0 until pager.childCount) {
            // Only pages currently attached as pager children are animated; a page without the
            // caption container is passed over by the safe calls.
            pager.getChildAt(i).findViewById<View>(fi.selbenix.maggio.library.standalone.R.id.m_gallery_photo_caption_container)
                ?.animate()?.alpha(alpha)
        }
    }

    private fun close() {
        Provider.fragmentPresenter.last { it?.popFragment() }
    }

    companion object {
        private const val ARG_PHOTOS = "photos"
        private const val ARG_SELECTION = "selection"
        private const val ARG_ARTICLE = "article"
        private const val ARG_SECTION = "section"
        private const val ARG_SOURCE = "source"

        /**
         * The photos are an ArrayList so they go into the Bundle as Serializable; selection is
         * clamped when read, so any index is accepted here.
         */
        fun newInstance(
            photos: ArrayList<NewsPhoto>,
            selection: Int,
            article: NewsArticleFeedArticle,
            section: String,
            source: String,
        ): PhotoGalleryFragment = PhotoGalleryFragment().apply {
            arguments = Bundle().apply {
                putSerializable(ARG_PHOTOS, photos)
                putInt(ARG_SELECTION, selection)
                putSerializable(ARG_ARTICLE, article)
                putString(ARG_SECTION, section)
                putString(ARG_SOURCE, source)
            }
        }
    }
}
