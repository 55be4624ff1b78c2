/*
 * Holds the latest value published for an activity and hides it while that activity is stopped.
 * update stores the activity, pushes the value into a BehaviorSubject and installs a lifecycle
 * observer. onStop and onStart toggle isActivityStopped, and onDestroy pushes an empty Optional
 * and clears the activity.
 */
package fi.selbenix.common.promise

import android.app.Activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

import fi.selbenix.common.Optional
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.BehaviorSubject

class ProviderActivityLifecycleCurrentValueWrapper<T : Any> {
    private var subject: BehaviorSubject<Optional<T>> = BehaviorSubject.create()
    val observable: CurrentValueObservable<Optional<T>> get() = CurrentValueObservable(subject)

    /**
     * Takes the first item of the observable; if that item is an empty Optional, for example after
     * reset, the !! throws and the Single errors.
     */
    val single: Single<T> get() {
        return observable.take(1).singleOrError().map {
            it.value!!
        }
    }

    private var activity: Activity? = null
    private var lifecycleObserver: LifecycleObserver? = null
    private var isActivityStopped: Boolean = false

    val value: T? get() {
        // Null when nothing was published, after reset, or between onStop and onStart of the
        // tracked activity.
        return observable.value?.value?.takeIf { !isActivityStopped }
    }

    /**
     * When value is null, the fallback uses single, which ignores isActivityStopped, so block can
     * still get the stored item of a stopped activity; an empty Optional goes through onError to
     * block(null).
     */
    fun last(block: (value: T?) -> Unit) {
        value?.also(block) ?: single.subscribeBy(
            onError = { block(null) },
            onSuccess = { block(it) }
        )
    }

    private fun reset() {
        subject.onNext(Optional(null))
        isActivityStopped = false
        activity = null
    }

    private fun observer(): DefaultLifecycleObserver {
        return object : DefaultLifecycleObserver {
            val self: ProviderActivityLifecycleCurrentValueWrapper<T> = this@ProviderActivityLifecycleCurrentValueWrapper
            override fun onDestroy(owner: LifecycleOwner) {
                owner.lifecycle.removeObserver(this)
                // Only the activity from the latest update resets state; any other owner just
                // loses its observer.
                if (owner == self.activity) {
                    self.reset()
                }
            }

            override fun onStart(owner: LifecycleOwner) {
                if (owner == self.activity) {
                    self.isActivityStopped = false
                }
            }

            override fun onStop(owner: LifecycleOwner) {
                if (owner == self.activity) {
                    self.isActivityStopped = true
                }
            }
        }
    }

    fun update(activity: ComponentActivity, value: T) {
        this.activity = activity
        subject.onNext(Optional(value))
        lifecycleObserver?.let {
            activity.lifecycle.removeObserver(it)
        }
        // addObserver brings the new observer up to the activity's current state, so an already
        // started activity fires onStart and clears isActivityStopped.
        lifecycleObserver = observer().also {
            activity.lifecycle.addObserver(it)
        }
    }
}
