package fi.selbenix.booklibraryui

import android.app.Activity
import androidx.fragment.app.Fragment

/**
 * What the library needs from the host's screen: [viewControllerProvider] gives the activity the
 * library's screens run in, and [presentBooksFragment] shows a library screen in the host's own
 * fragment container (outside the library's tabs).
 */
class UiHelpers(
    val viewControllerProvider: () -> Activity,
    val presentBooksFragment: (fragment: Fragment) -> Unit,
) {
    companion object {
        /** Returns activity while it can still show screens; throws once it is finishing or destroyed. */
        fun requireValidActivity(activity: Activity): Activity {
            check(!activity.isFinishing && !activity.isDestroyed) { "Activity is finishing or destroyed" }
            return activity
        }
    }
}
