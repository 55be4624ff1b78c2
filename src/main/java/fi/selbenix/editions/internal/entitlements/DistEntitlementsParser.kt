package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.DateFormatProvider
import fi.selbenix.common.Log
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

internal object DistEntitlementsParser {
    fun parseEntitlements(json: JSONObject?): IssueAccessEntitlements? {
        if (json == null) {
            Log.warn { "No entitlements" }
            return null
        }
        // optBoolean is false when the key is missing or not a boolean, so that falls through to
        // guids and products.
        return if (json.optBoolean("everything")) {
            // Any key besides "everything" is ignored here and only logged.
            if (json.length() >= 2) {
                Log.warn { "Unexpected amount of entitlements values when 'everything: true': $json" }
            }
            IssueAccessEntitlements.accessToEverything()
        } else {
            // Each list is null when its key is absent, and empty when the array is present but
            // empty; both reach access() unchanged.
            val guids = parseGuids(json.optJSONArray("guids"))
            val products = parseProducts(json.optJSONArray("products"))
            return IssueAccessEntitlements.access(guids, products)
        }
    }

    private fun parseGuids(array: JSONArray?): List<String>? {
        val guids: MutableList<String>
        return if (array == null) {
            null
        } else {
            guids = mutableListOf()
            val count = array.length()
            for (index in 0 until count) {
                val guid = array.optString(index)
                if (guid == null) {
                    Log.warn { "Invalid guid at index $index" }
                } else {
                    guids.add(guid)
                }
            }
            guids
        }
    }

    private fun parseProducts(array: JSONArray?): List<IssueProductAccessEntitlement>? {
        val productAccessEntitlements: MutableList<IssueProductAccessEntitlement>
        return if (array == null) {
            null
        } else {
            productAccessEntitlements = mutableListOf()
            val productCount = array.length()
            for (productIndex in 0 until productCount) {
                val productDict = array.optJSONObject(productIndex)
                if (productDict == null) {
                    Log.warn { "Invalid product json at index $productIndex" }
                } else {
                    val productTag = productDict.optString("product_tag")
                    val storeRangesArray = productDict.optJSONArray("ranges")
                    // Stays null when "ranges" is absent or empty, and the product is still
                    // granted with null ranges.
                    var storeRanges: MutableList<List<Date>>? = null

                    // A single bad range drops the whole product, not just that range; the loop
                    // stops at the first failure and earlier ranges are discarded too.
                    var successfulRanges = true
                    if (storeRangesArray != null) {
                        val rangeCount = storeRangesArray.length()
                        rangeLoop@ for (rangeIndex in 0 until rangeCount) {
                            val rangeDict = storeRangesArray.optJSONObject(rangeIndex)
                            if (rangeDict == null) {
                                Log.warn { "Invalid range json at index $rangeIndex" }
                                successfulRanges = false
                                break@rangeLoop
                            } else {
                                val fromString = rangeDict.optString("from")
                                val toString = rangeDict.optString("to")
                                // optString yields an empty string for a missing key, so this also
                                // catches absent "from" or "to".
                                if (fromString.isBlank() || toString.isBlank()) {
                                    Log.warn { "Missing from and/or to fields: $rangeDict" }
                                    successfulRanges = false
                                    break@rangeLoop
                                } else {
                                    val from = DateFormatProvider.parseWithoutTimeZone(fromString)
                                    val to = DateFormatProvider.parseWithoutTimeZone(toString)
                                    if (from != null && to != null) {
                                        // Each range is a two-element list, [from, to]; the order
                                        // of the two dates is not checked.
                                        val range = listOf(from, to)
                                        if (storeRanges == null) {
                                            storeRanges = mutableListOf()
                                        }
                                        storeRanges.add(range)
                                    } else {
                                        Log.warn { "Could not parse dates: $rangeDict" }
                                        successfulRanges = false
                                        break@rangeLoop
                                    }
                                }
                            }
                        }
                    }
                    if (!successfulRanges) {
                        Log.warn { "Invalid dict range: $productDict" }
                    } else {
                        productAccessEntitlements.add(
                            IssueProductAccessEntitlement(
                                productTag,
                                storeRanges
                            )
                        )
                    }
                }

            }
            return productAccessEntitlements
        }
    }
}
