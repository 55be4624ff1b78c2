package fi.selbenix.maggio.library.bookshelflist

import java.util.UUID

/** One item of a list. */
data class ListAPIItem(val id: String)

/**
 * The items the server (or the cache) last reported, and the operations still in flight.
 */
data class ListAPIState(
    var items: MutableSet<ListAPIItem> = mutableSetOf(),
    val operations: MutableList<IdentifiableOperation> = mutableListOf(),
) {
    /** The items as the user should see them: pending adds shown, pending deletes hidden. */
    val computedItems: List<ListAPIItem>
        get() {
            val result = LinkedHashSet(items)
            for (pending in operations) {
                when (val operation = pending.operation) {
                    is Operation.Add -> result.add(ListAPIItem(operation.item))
                    is Operation.Delete -> result.remove(ListAPIItem(operation.item))
                    Operation.GetAll -> {}
                }
            }
            return result.toList()
        }
}

sealed class ListAPICommand {
    data class Add(val itemId: String) : ListAPICommand()
    data class Delete(val itemId: String) : ListAPICommand()
    data class SaveAdded(val itemId: String) : ListAPICommand()
    data class RemoveDelete(val itemId: String) : ListAPICommand()
    data class RemoveOperation(val operationId: UUID) : ListAPICommand()
    object StartUpdate : ListAPICommand()
    data class UpdateWithItems(val items: Set<ListAPIItem>) : ListAPICommand()
    data class Cache(val data: String) : ListAPICommand()
    object ReadCache : ListAPICommand()
}

/** What the list service reports: each state change, and each failure. */
sealed class Event {
    data class StateUpdate(val old: ListAPIState, val new: ListAPIState) : Event()
    data class ServiceFailure(val error: Failure) : Event()
}
