package fi.selbenix.common.appconfig

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * The Gson that config and content JSON is read with. Callers that need extra type adapters
 * build their own from it with [Gson.newBuilder], leaving this one unchanged.
 */
object GsonProvider {
    val defaultGson: Gson = GsonBuilder()
        .disableHtmlEscaping()
        .create()
}
