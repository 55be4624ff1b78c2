package fi.selbenix.maggio.library.bookshelflist

/** A request to the list API: add or delete one item of a list, or get every list. */
sealed class Operation {
    /** PUT <base>/<list>/<item>; [body] goes out as the item's "properties". */
    data class Add(val list: String, val item: String, val body: Map<String, Any?>) : Operation()

    /** DELETE <base>/<list>/<item>. */
    data class Delete(val list: String, val item: String) : Operation()

    /** GET <base>. */
    object GetAll : Operation() {
        override fun toString() = "GetAll"
    }
}

/** A pending operation with the id that tells it apart from an equal one. */
data class IdentifiableOperation(val operation: Operation, val id: java.util.UUID)
