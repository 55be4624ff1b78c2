/*
 * Mirrors the list API service's saved items as a set of ids and turns its events into app
 * signals. A state update replaces the published set, an authentication failure emits on
 * loginRequired, and other failures post a long toast naming the failed action and a reason. Save,
 * forget and toggle ignore blank ids and otherwise only forward requests; the published set
 * changes only when the service later reports a new state. The events subscription is created in
 * init and disposed with disposeBag.
 */
package fi.selbenix.maggio.library.news.savedarticles

import android.widget.Toast

import fi.selbenix.common.Log
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.bookshelflist.Event
import fi.selbenix.maggio.library.bookshelflist.Failure
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.bookshelflist.Operation
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.StringProvider
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject

class SavedArticlesService(
    private val listService: ListAPIService,
    private val toastPoster: ForegroundToastPoster,
    private val disposeBag: CompositeDisposable,
    private val stringProvider: StringProvider,
) {
    /**
     * Keeps the latest set for new subscribers and is empty until the first state update.
     */
    private val statePublisher: BehaviorSubject<Set<String>> = BehaviorSubject.create()
    /**
     * Only subscribers present at emission time receive the signal.
     */
    private val loginRequiredPublisher: PublishSubject<Unit> = PublishSubject.create()

    val articles = CurrentValueObservable(statePublisher)
    val loginRequired: Observable<Unit> = loginRequiredPublisher

    init {
        // An error on the event stream itself is only logged.
        listService.events.subscribeBy(
            { error -> Log.error("List api service error", error) },
        ) { event ->
            when (event) {
                is Event.StateUpdate -> statePublisher.onNext(
                    event.new.computedItems.map { item -> item.id }.toSet(),
                )
                is Event.ServiceFailure -> when (event.error) {
                    // Login is required rather than the service having failed, so this is signalled separately.
                    is Failure.AuthenticationRequired -> loginRequiredPublisher.onNext(Unit)
                    else -> {
                        // A null text means no toast is posted.
                        toastTextFromFailure(event.error)?.let { text ->
                            toastPoster.post(text, Toast.LENGTH_LONG)
                        }
                    }
                }
            }
        }.disposeIn(disposeBag)
    }

    private fun toastTextFromFailure(failure: Failure): String? {
        val action = when (failure.operation) {
            is Operation.Add -> stringProvider.getString(R.string.ui_news_saved_articles_save_failed)
            is Operation.Delete -> stringProvider.getString(R.string.ui_news_saved_articles_removal_failed)
            // For GetAll, a network error returns null from the whole function, so no toast is
            // shown.
            Operation.GetAll -> {
                // Retrieval failures caused by network errors are not shown.
                if (failure is Failure.NetworkError) {
                    return null
                }
                stringProvider.getString(R.string.ui_news_saved_articles_retrieval_failed)
            }
        }
        // An Add that fails with NetworkError gives the save-failed text and the network-error
        // text joined by a space.
        val reason = when (failure) {
            is Failure.TooManyOperations -> stringProvider.getString(R.string.ui_news_saved_articles_reason_busy)
            is Failure.NetworkError -> stringProvider.getString(R.string.ui_news_saved_articles_reason_network_error)
            else -> stringProvider.getString(R.string.ui_news_saved_articles_reason_internal_error)
        }
        return "$action $reason"
    }

    fun forgetArticle(publisherId: String) {
        if (publisherId.isBlank()) {
            return
        }
        listService.delete(publisherId)
    }

    fun saveArticle(publisherId: String) {
        if (publisherId.isBlank()) {
            return
        }
        listService.add(publisherId)
    }

    fun toggleArticle(publisherId: String) {
        if (publisherId.isBlank()) {
            return
        }
        // Decides from the last published set; before any state update the value is null and
        // counts as empty, so the article is saved. A second toggle sent before the service
        // reports the new state sends the same request again.
        if (articles.value.orEmpty().contains(publisherId)) {
            forgetArticle(publisherId)
        } else {
            saveArticle(publisherId)
        }
    }

    /**
     * Forwards the refresh to the list service; any resulting state reaches subscribers through
     * the events subscription in init.
     */
    fun update() {
        listService.update()
    }
}
