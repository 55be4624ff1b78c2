package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.JsonSerialization
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * The answer to GET <base>: every list of the user with its items,
 * `{"lists":[{"id":"<list>","items":[{"id":"<item>","properties":{…}}]}]}`.
 */
@Serializable
data class ListAPIData(val lists: List<ListAPIList> = emptyList()) {
    /** The items of the list [listId], in server order; none when the user has no such list. */
    fun mapToItem(listId: String): List<ListAPIItem> =
        lists.filter { it.id == listId }.flatMap { list -> list.items.map { ListAPIItem(it.id) } }
}

@Serializable
data class ListAPIList(val id: String, val items: List<ListAPIListEntry> = emptyList())

@Serializable
data class ListAPIListEntry(val id: String, val properties: JsonObject? = null)

/** The parsed data with the text it came from (the text is what gets cached). */
data class ListAPIDataContainer(val listAPIData: ListAPIData, val rawData: String)

class ListAPIParser(private val json: Json = JsonSerialization.default) {
    /** Throws on text that is not list data. */
    fun parse(data: String): ListAPIData = json.decodeFromString(ListAPIData.serializer(), data)
}
