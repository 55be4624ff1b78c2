/*
 * Turns list commands into a new ListAPIState plus effects that do network or cache work for one
 * list. Add and Delete first record a pending operation, capped by maxOperations, and build their
 * request at once. They then return an effect whose result feeds follow-up commands back in: the
 * local item change, the removal of the pending entry, and StartUpdate. StartUpdate fetches every
 * item, stores the raw data through Cache and replaces the items through UpdateWithItems;
 * ReadCache parses stored data into that same UpdateWithItems path. Failures go out on the errors
 * stream, and every subscription joins the shared disposeBag, so the caller must pass the commands
 * that effects send back into reduce.
 */
package fi.selbenix.maggio.library.bookshelflist

import android.annotation.SuppressLint
import fi.selbenix.common.Log
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.util.UUID

/**
 * Keeps no list state of its own; state arrives through reduce. listId scopes every operation and
 * every mapped item, and uuidSource supplies the id that ties an effect to its pending entry.
 */
internal class ListAPIReducer(
    private val listId: String,
    private val maxOperations: Int,
    private val networking: ListAPINetworking,
    private val scheduler: Scheduler = UiScheduler.scheduler,
    private val uuidSource: () -> UUID,
    private val cache: ListApiCache,
    private val bookshelfListParser: ListAPIParser,
    private val disposeBag: CompositeDisposable
) {

    // Works on a copy of the old state so the previous state stays untouched.
    @SuppressLint("ImplicitSamInstance")
    fun reduce(
        oldState: ListAPIState,
        action: ListAPICommand
    ): Pair<ListAPIState, List<Effect<ListAPICommand>>> {
        // Fresh mutable copies let the branches below add, remove and clear without touching the
        // collections of oldState.
        val state = ListAPIState(oldState.items.toMutableSet(), oldState.operations.toMutableList())

        when (action) {
            is ListAPICommand.Add -> {
                val itemId = action.itemId
                // Built before the limit check so that a TooManyOperations failure can still carry
                // the operation.
                val operation = Operation.Add(listId, itemId, emptyMap())
                // With maxOperations 3 and three operations already pending, a fourth Add is
                // refused, and the state comes back with no new entry.
                if (state.operations.size < maxOperations) {
                    val id = uuidSource()
                    val identifiableOperation = IdentifiableOperation(operation, id)
                    // Recorded before the request exists so that it counts against the limit while
                    // in flight; the effect captures id to remove exactly this entry later.
                    state.operations.add(identifiableOperation)

                    try {
                        // Runs synchronously inside reduce, so exceptions from building the
                        // request land in the catch below rather than in the effect.
                        val networkRequest = networking.makeAddRequest(operation)
                        // On success the item is saved locally, its pending entry dropped, then a
                        // full refresh started; on error only the pending entry is dropped and the
                        // failure published.
                        return state to listOf(
                            Effect { sendCommand ->
                                networking.add(operation, networkRequest)
                                    .observeOn(scheduler)
                                    .subscribeBy(
                                        onError = {
                                            sendCommand(ListAPICommand.RemoveOperation(id))
                                            errorPublisher.onNext(it as? Failure ?: Failure.Unknown(operation, it))
                                        },
                                        onSuccess = {
                                            sendCommand(ListAPICommand.SaveAdded(itemId))
                                            sendCommand(ListAPICommand.RemoveOperation(id))
                                            sendCommand(ListAPICommand.StartUpdate)
                                        }
                                    )
                                    .disposeIn(disposeBag)
                            }
                        )
                    } catch (e: Exception) {
                        // Missing authentication wipes the cache and asks for sign-in; any other
                        // exception is only logged.
                        if (e is AuthenticationNotFoundException) {
                            cache.delete()
                            errorPublisher.onNext(Failure.AuthenticationRequired(operation))
                        } else {
                            Log.warn("Error creating operation for add: ${e.message}")
                        }
                        // Undoes the entry added above so that a request that could not be built
                        // frees its slot.
                        state.operations.remove(identifiableOperation)
                        return state to emptyList()
                    }
                } else {
                    errorPublisher.onNext(Failure.TooManyOperations(operation))
                    return state to emptyList()
                }
            }
            is ListAPICommand.RemoveOperation -> {
                // Matches by id, so an unknown or repeated id leaves the list unchanged.
                state.operations.removeAll { it.id == action.operationId }
                return state to emptyList()
            }
            is ListAPICommand.SaveAdded -> {
                // Reached only from the Add effect's success path, after the server accepted the
                // add.
                state.items.add(ListAPIItem(action.itemId))
                return state to emptyList()
            }
            is ListAPICommand.Delete -> {
                val itemId = action.itemId
                // Follows the same limit, pending-entry and rollback steps as Add, with the delete
                // request instead.
                val operation = Operation.Delete(listId, itemId)
                if (state.operations.size < maxOperations) {
                    val id = uuidSource()
                    val identifiableOperation = IdentifiableOperation(operation, id)
                    state.operations.add(identifiableOperation)

                    try {
                        val networkRequest = networking.makeDeleteRequest(operation)
                        return state to listOf(
                            Effect { sendCommand ->
                                networking.delete(operation, networkRequest)
                                    .observeOn(scheduler)
                                    .subscribeBy(
                                        onError = {
                                            sendCommand(ListAPICommand.RemoveOperation(id))
                                            errorPublisher.onNext(it as? Failure ?: Failure.Unknown(operation, it))
                                        },
                                        onSuccess = {
                                            sendCommand(ListAPICommand.RemoveDelete(itemId))
                                            sendCommand(ListAPICommand.RemoveOperation(id))
                                            sendCommand(ListAPICommand.StartUpdate)
                                        }
                                    )
                                    .disposeIn(disposeBag)
                            }
                        )
                    } catch (e: Exception) {
                        if (e is AuthenticationNotFoundException) {
                            cache.delete()
                            errorPublisher.onNext(Failure.AuthenticationRequired(operation))
                        } else {
                            Log.warn("Error creating operation for delete: ${e.message}")
                        }
                        state.operations.remove(identifiableOperation)
                        return state to emptyList()
                    }
                } else {
                    errorPublisher.onNext(Failure.TooManyOperations(operation))
                    return state to emptyList()
                }
            }
            is ListAPICommand.RemoveDelete -> {
                // Finds the item by equality with a newly built ListAPIItem for the same id.
                state.items.remove(ListAPIItem(action.itemId))
                return state to emptyList()
            }
            // Uses no pending entry and no limit check, so refreshes are never refused for being
            // too many.
            ListAPICommand.StartUpdate -> {
                try {
                    val networkRequest = networking.makeGetAllRequest()
                    return state to listOf(
                        Effect { sendCommand ->
                            networking.getAll(networkRequest)
                                .observeOn(scheduler)
                                .subscribeBy(
                                    onError = {
                                        errorPublisher.onNext(it as? Failure ?: Failure.Unknown(Operation.GetAll, it))
                                    },
                                    onSuccess = { data ->
                                        sendCommand(ListAPICommand.Cache(data.rawData))
                                        sendCommand(ListAPICommand.UpdateWithItems(data.listAPIData.mapToItem(listId).toSet()))
                                    }
                                )
                                .disposeIn(disposeBag)
                        }
                    )
                } catch (e: Exception) {
                    // Unlike Add and Delete, this branch logs every exception, including the
                    // authentication case.
                    Log.warn("Error creating operation for get all: ${e.message}")
                    // Without authentication the cache, every item and every pending operation are
                    // cleared, leaving an empty state.
                    if (e is AuthenticationNotFoundException) {
                        cache.delete()
                        state.items.clear()
                        state.operations.clear()
                    }
                    return state to emptyList()
                }
            }
            is ListAPICommand.UpdateWithItems -> {
                // Replaces the whole set instead of merging, so a local item missing from the new
                // data is dropped.
                state.items = action.items.toMutableSet()
                return state to emptyList()
            }
            is ListAPICommand.Cache -> {
                // Writes to the cache inside reduce itself, not in an effect, and leaves the state
                // as it is.
                cache.cache(action.data)
                return state to emptyList()
            }
            is ListAPICommand.ReadCache -> {
                // Parsing runs inside map, so a parse error reaches onError and is only logged.
                try {
                    return state to listOf(
                        Effect { sendCommand ->
                            cache.read()
                                .map { bookshelfListParser.parse(it) }
                                .observeOn(scheduler)
                                .subscribeBy(onError = { Log.warn("Error reading cache: ${it.message}") }) { data ->
                                    sendCommand(ListAPICommand.UpdateWithItems(data.mapToItem(listId).toSet()))
                                }
                                .disposeIn(disposeBag)
                        }
                    )
                } catch (e: Exception) {
                    Log.warn("Error reading cache: ${e.message}")
                    return state to emptyList()
                }
            }
        }
    }

    /**
     * Initialized when the instance is built, before any effect can run. A PublishSubject keeps
     * nothing, so subscribers see only failures emitted after they subscribe.
     */
    private val errorPublisher = PublishSubject.create<Failure>()

    /**
     * Exposed as a plain Observable so that outside code can read failures but not emit them.
     */
    val errors: Observable<Failure> = errorPublisher
}
