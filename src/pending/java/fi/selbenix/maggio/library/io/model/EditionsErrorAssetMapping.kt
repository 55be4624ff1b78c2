/*
 * Maps edition download errors to HTML screens in an asset pack. parse reads a JSON object whose
 * keys are error IDs and whose string values name a screen. It returns null as a whole if any key
 * or value is unknown. ErrorId is a fixed set of error kinds built either from a
 * DownloadInfoException or from the JSON key strings, so entries in mapping can be looked up from
 * either source.
 */
package fi.selbenix.maggio.library.io.model

import fi.selbenix.common.Log
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile

import org.json.JSONObject

internal data class EditionsErrorAssetMapping(
    val mapping: Map<ErrorId, AssetPackHtmlFile>,
) {
    sealed class ErrorId {
        data object NoToken : ErrorId()

        data object NoEntitlements : ErrorId()

        data object EntitlementsExpired : ErrorId()

        data object InvalidEntitlements : ErrorId()

        data object InternalError : ErrorId()

        companion object {
            /**
             * Network and Unknown both become InternalError, so a single "internal_error" entry
             * covers both.
             */
            fun fromException(exception: DownloadInfoException): ErrorId =
                when (exception) {
                    DownloadInfoException.NoToken -> NoToken
                    DownloadInfoException.NoEntitlements -> NoEntitlements
                    DownloadInfoException.EntitlementsExpired -> EntitlementsExpired
                    DownloadInfoException.InvalidEntitlements -> InvalidEntitlements
                    DownloadInfoException.Network, DownloadInfoException.Unknown -> InternalError
                }

            /**
             * Matching is exact and case-sensitive, and any string outside the five IDs yields
             * null.
             */
            fun fromString(string: String): ErrorId? =
                when (string) {
                    "no_token" -> NoToken
                    "no_entitlements" -> NoEntitlements
                    "entitlements_expired" -> EntitlementsExpired
                    "invalid_entitlements" -> InvalidEntitlements
                    "internal_error" -> InternalError
                    else -> null
                }
        }
    }

    companion object {
        fun parse(json: JSONObject): EditionsErrorAssetMapping? {
            val unmappedIds = mutableMapOf<String, String>()
            // Values that aren't strings, such as numbers or nested objects, are dropped here
            // without a log line.
            json.keys().forEach { key ->
                when (val value = json.opt(key)) {
                    is String -> unmappedIds[key] = value
                }
            }
            // Reached when the object is empty or holds only non-string values.
            if (unmappedIds.isEmpty()) {
                Log.error { "Got a mapping config but it contains invalid data: $json" }
                return null
            }

            val mappings =
                unmappedIds
                    .mapValues { (_, value) ->
                        when (value) {
                            "register" -> AssetPackHtmlFile.Register
                            "sign-in" -> AssetPackHtmlFile.SignInScreen
                            "paywall" -> AssetPackHtmlFile.PaywallScreen
                            else -> {
                                Log.error { "Unsupported mapping: $value" }
                                // Because mapValues is inline, this return leaves parse itself, so
                                // one bad value voids the whole mapping. Values are checked before
                                // keys. For {"no_token": "paywall", "no_entitlements": "shop"} the
                                // result is null.
                                return null
                            }
                        }
                    }.map { (key, value) ->
                        val errorId =
                            ErrorId.fromString(key) ?: run {
                                Log.error { "Unknown error ID: $key" }
                                // An unknown key also voids the whole mapping instead of being
                                // skipped. {"no_token": "sign-in"} gives NoToken to SignInScreen,
                                // but adding "expired": "register" makes the result null.
                                return null
                            }
                        // JSON keys are unique and fromString maps each string to a different ID,
                        // so toMap overwrites no entries.
                        errorId to value
                    }.toMap()
            return EditionsErrorAssetMapping(mappings)
        }
    }
}
