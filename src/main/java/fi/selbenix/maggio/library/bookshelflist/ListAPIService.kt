package fi.selbenix.maggio.library.bookshelflist

import android.os.Looper
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.reducerstore.Reducer
import fi.selbenix.common.reducerstore.ReducerStore
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.io.File
import java.util.UUID

/**
 * One list of the list API (e.g. the saved articles) for the signed-in user: add, delete and
 * update go to the server at [baseUrl] with the user's token from [jwtProvider]; the last list
 * received is cached in [cacheFile] and read back at start. [events] reports every state change
 * and every failure.
 */
class ListAPIService(
    baseUrl: String,
    listId: String,
    jwtProvider: () -> String?,
    requestFactory: UrlSingleFactory,
    cacheFile: File,
    maxOperations: Int = DEFAULT_MAX_OPERATIONS,
    looper: Looper = Looper.getMainLooper(),
) {
    private val disposeBag = CompositeDisposable()
    private val parser = ListAPIParser()
    private val reducer = ListAPIReducer(
        listId = listId,
        maxOperations = maxOperations,
        networking = ListAPINetworking(ListApi(baseUrl, JsonSerialization.default, jwtProvider), requestFactory, parser),
        uuidSource = UUID::randomUUID,
        cache = ListApiCache(cacheFile),
        bookshelfListParser = parser,
        disposeBag = disposeBag,
    )
    private val store = ReducerStore(ListAPIState(), Reducer(reducer::reduce), looper)

    /** A new subscriber first gets the current state as a StateUpdate. */
    val events: Observable<Event> = Observable.merge(
        store.valueObservable.map<Event> { Event.StateUpdate(it.old, it.new) },
        reducer.errors.map<Event> { Event.ServiceFailure(it) },
    )

    init {
        store.send(ListAPICommand.ReadCache)
        store.send(ListAPICommand.StartUpdate)
    }

    val state: ListAPIState get() = store.getCurrentValue()

    fun add(itemId: String) = store.send(ListAPICommand.Add(itemId))

    fun delete(itemId: String) = store.send(ListAPICommand.Delete(itemId))

    fun update() = store.send(ListAPICommand.StartUpdate)

    fun dispose() = disposeBag.dispose()

    companion object {
        const val DEFAULT_MAX_OPERATIONS = 10
    }
}
