package fi.selbenix.maggio.library

import android.app.Activity
import com.google.android.play.core.review.ReviewManager
import fi.selbenix.common.Log
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.Disposable

/**
 * Asks the user for a store review (Play In-App Review) once the books library has said the moment
 * is right ([opportuneMoments]), at the next opportunity a library activity gives.
 */
class ReviewPromptManager(
    private val reviewManager: ReviewManager,
    opportuneMoments: Observable<Unit>,
) {
    @Volatile
    private var promptDue = false
    private val subscription: Disposable = opportuneMoments.subscribe { promptDue = true }

    fun opportunityToDisplayPrompt(activity: Activity) {
        if (!promptDue) return
        promptDue = false
        reviewManager.requestReviewFlow().addOnCompleteListener { request ->
            if (request.isSuccessful && !activity.isFinishing) {
                reviewManager.launchReviewFlow(activity, request.result)
            } else {
                Log.warn("Review prompt not available", request.exception)
            }
        }
    }

    fun dispose() {
        subscription.dispose()
    }
}
