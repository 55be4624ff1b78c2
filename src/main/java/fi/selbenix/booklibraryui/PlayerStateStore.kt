/*
 * Persists a single PlayerState as JSON in one file. clear and save launch fire-and-forget jobs in
 * scope that run on backgroundContext and return the launched job. load suspends on the same
 * dispatcher and returns the decoded state or null.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext

import java.io.File

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json

class PlayerStateStore(
    private val scope: CoroutineScope,
    private val backgroundContext: CoroutineDispatcher,
    private val stateFile: File,
    private val jsonSerialization: Json
) {

    /**
     * The result of delete is ignored, so a failed delete goes unreported.
     */
    fun clear() = scope.launchWithOuterScope {
        withOuterScopeContext(backgroundContext) {
            stateFile.delete()
        }
    }

    /**
     * Returns null for a missing file, null or blank text, or JSON that fails to decode. Decode
     * errors are logged instead of thrown.
     */
    suspend fun load(): PlayerState? = withOuterScopeContext(backgroundContext) {
        if (!stateFile.exists()) {
            return@withOuterScopeContext null
        }
        val text = Helpers.loadStringFromDisk(stateFile)
        if (text.isNullOrBlank()) {
            return@withOuterScopeContext null
        }
        try {
            jsonSerialization.decodeFromString<PlayerState>(text)
        } catch (e: Throwable) {
            Log.warn(e)
            null
        }
    }

    fun save(state: PlayerState) = scope.launchWithOuterScope {
        withOuterScopeContext(backgroundContext) {
            // Encoding also runs on backgroundContext, and each call overwrites the whole file.
            Helpers.saveStringToDisk(stateFile, jsonSerialization.encodeToString(state))
        }
    }
}
