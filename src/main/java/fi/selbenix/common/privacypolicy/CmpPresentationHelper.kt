package fi.selbenix.common.privacypolicy

import android.view.View
import androidx.fragment.app.FragmentManager

/** Shows and removes the consent (CMP) view over the app's content. */
interface CmpPresentationHelper {
    /** The manager the consent screens are shown with; null once the presenter is invalidated. */
    val fragmentManager: FragmentManager?

    fun showView(view: View)

    fun removeView(view: View)
}
