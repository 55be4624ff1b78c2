package fi.selbenix.booklibraryui.library

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject

/**
 * Tells the books library how the host's Editions initialisation went. [initCompleted] replays
 * the latest state to each subscriber: WAITING until the host reports the outcome.
 */
class EditionsInitToken {
    enum class InitCompletion {
        WAITING,
        FAILED,
        COMPLETED,
    }

    private val subject: BehaviorSubject<InitCompletion> =
        BehaviorSubject.createDefault(InitCompletion.WAITING)

    val initCompleted: Observable<InitCompletion> = subject.distinctUntilChanged()

    /** Called by the host when Editions initialisation has finished. */
    fun onInitCompleted(success: Boolean) {
        subject.onNext(if (success) InitCompletion.COMPLETED else InitCompletion.FAILED)
    }
}
