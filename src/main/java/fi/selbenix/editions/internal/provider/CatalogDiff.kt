/*
 * Parses a catalog diff from JSON with Gson into the current and previous issues hashes plus an
 * array of diff operations, returning null when parsing throws.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import fi.selbenix.common.Log

data class CatalogDiff (
    @SerializedName("issues_hash") val issuesHash: String,
    @SerializedName("previous_issues_hash") val previousIssuesHash: String,
    @SerializedName("issues_diff") val diff: Array<DiffOperation>
) {
    /**
     * Compares only the two hashes and never looks at the diff array.
     */
    val containsChanges
        get() = this.issuesHash != this.previousIssuesHash

    companion object {
        /**
         * One Gson instance is built on first use and then reused for every parse.
         */
        private val gson: Gson by lazy {
            Gson()
        }
        fun fromData(json: String): CatalogDiff? {
            return try {
                gson.fromJson(json, CatalogDiff::class.java)
            } catch (exception: Exception) {
                Log.error("Error parsing CatalogDiff: $exception")
                null
            }
        }
    }
}
