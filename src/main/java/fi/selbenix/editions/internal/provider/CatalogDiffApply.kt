package fi.selbenix.editions.internal.provider

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single

/**
 * One change of a catalogue diff, keyed by issue guid: "add" and "update" put [issue] in place of
 * the issue with its guid (appending a new one), "remove" drops the issue [guid].
 */
data class DiffOperation(
    @SerializedName("op") val operation: String,
    @SerializedName("guid") val guid: String?,
    @SerializedName("issue") val issue: JsonObject?
) {
    /** The guid the operation is about. */
    val issueGuid: String?
        get() = guid ?: issue?.get("guid")?.takeIf { it.isJsonPrimitive }?.asString
}

/**
 * Applies [catalogDiff] (the parsed body of [download]) to a feed catalogue `{"issues_hash", "issues"}`
 * and gives the new catalogue text, with the diff's issues_hash. Fails when the catalogue is not
 * the one the diff was made from, or an operation is not understood.
 */
fun applyDiffToCatalog(existingCatalog: String, download: URLDownload, catalogDiff: CatalogDiff): Single<String> =
    try {
        val catalog = JsonParser.parseString(existingCatalog).asJsonObject
        val catalogHash = catalog.get("issues_hash")?.takeIf { it.isJsonPrimitive }?.asString
        require(catalogHash == catalogDiff.previousIssuesHash) {
            "diff from ${download.url} is for ${catalogDiff.previousIssuesHash}, catalogue is $catalogHash"
        }
        val issues = LinkedHashMap<String, JsonObject>()
        for (element in catalog.getAsJsonArray("issues")) {
            val issue = element.asJsonObject
            issues[issue.get("guid").asString] = issue
        }
        for (operation in catalogDiff.diff) {
            val guid = requireNotNull(operation.issueGuid) { "diff operation without guid: $operation" }
            when (operation.operation) {
                "add", "update" -> issues[guid] = requireNotNull(operation.issue) { "diff operation without issue: $operation" }
                "remove" -> issues.remove(guid)
                else -> throw IllegalArgumentException("unknown diff operation: ${operation.operation}")
            }
        }
        catalog.add("issues", JsonArray().apply { issues.values.forEach(::add) })
        catalog.addProperty("issues_hash", catalogDiff.issuesHash)
        Single.just(catalog.toString())
    } catch (e: Exception) {
        Single.error(e)
    }
