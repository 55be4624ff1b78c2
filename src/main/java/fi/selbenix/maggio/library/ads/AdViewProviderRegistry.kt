package fi.selbenix.maggio.library.ads

import android.app.Activity
import android.content.Context
import java.lang.ref.WeakReference

/**
 * The ad views of the library screens. Ad views are made with the context of the library activity
 * on screen, which the activity sets when it is created and clears when it is destroyed.
 */
class AdViewProviderRegistry {
    private var activity: WeakReference<Activity>? = null
    private var context: WeakReference<Context>? = null

    /** The context ad views are made with now; null while no library activity is on screen. */
    val currentContext: Context?
        get() = context?.get()

    /**
     * Sets the context of [activity]'s ad views; null clears it, but only while [activity] is the
     * one registered, so a late clear of an old activity keeps a newer one's context.
     */
    fun updateContext(activity: Activity, context: Context?) {
        if (context != null) {
            this.activity = WeakReference(activity)
            this.context = WeakReference(context)
        } else if (this.activity?.get() === activity) {
            this.activity = null
            this.context = null
        }
    }
}
