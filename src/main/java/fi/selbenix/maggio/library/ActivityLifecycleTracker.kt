/*
 * Registers itself as soon as it is built, so only starts and stops after construction are
 * counted, and isActive just compares that one counter with zero.
 */
package fi.selbenix.maggio.library

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Counts the started instances of one activity class; it is active while one is started. */
class ActivityLifecycleTracker(
    private val activityClass: Class<out Activity>,
    application: Application,
) : Application.ActivityLifecycleCallbacks {
    private var startedCount = 0

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    fun isActive(): Boolean = startedCount > 0

    override fun onActivityStarted(activity: Activity) {
        // isInstance also matches subclasses of activityClass, so their starts count too.
        if (activityClass.isInstance(activity)) startedCount++
    }

    override fun onActivityStopped(activity: Activity) {
        // The zero check keeps the count from going negative when an instance started before
        // registration stops.
        if (activityClass.isInstance(activity) && startedCount > 0) startedCount--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit
}
