/*
 * Keeps a local organization catalog database up to date by downloading either a diff or a full
 * SQLite copy from a base URL. update() requests a diff when the database reports metadata (issues
 * hash and generation) and otherwise requests the full database. The response's Content-Type
 * decides whether the bytes are applied as a UTF-8 diff or written over the database file. If a
 * diff cannot be applied, a full download follows. Requests run on the network context and writes
 * on fsWriteContext, and request failures are logged instead of thrown.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.URLAsyncFactory
import fi.selbenix.common.rx.URLDownloadMemoryResponse

import java.io.File

import kotlinx.coroutines.withContext

internal class OrganizationDBUpdater(val url: String, val requestFactory: URLAsyncFactory, val organizationCatalogDatabase: OrganizationCatalogDatabase) {
    enum class ResponseType {
        DIFF, SQLITE3, UNKNOWN
    }

    /**
     * Unknown or missing content types are ignored, so such a response leaves the database
     * unchanged.
     */
    private suspend fun processDBResponse(response: URLDownloadMemoryResponse) {
        when (responseType(response)) {
            ResponseType.DIFF -> processDiffDBResponse(response.bytes)
            ResponseType.SQLITE3 -> processFullDBResponse(response.bytes)
            else -> {
                // Do nothing
            }
        }
    }

    /**
     * A false result from applyDiff starts a full download from inside the write context, so one
     * rejected diff costs a second request.
     */
    private suspend fun processDiffDBResponse(bytes: ByteArray) {
        withContext(fsWriteContext) {
            if (!organizationCatalogDatabase.applyDiff(bytes.toString(Charsets.UTF_8))) {
                startFullCatalogUpdate()
            }
        }
    }

    private suspend fun processFullDBResponse(bytes: ByteArray) {
        withContext(fsWriteContext) {
            if (!Helpers.saveBytesToDisk(File(organizationCatalogDatabase.path), bytes)) {
                Log.error("Error saving catalog DB")
            }
        }
    }

    /**
     * The header is compared as an exact string, so a value carrying extra parameters such as a
     * charset suffix falls through to UNKNOWN.
     */
    private fun responseType(response: URLDownloadMemoryResponse): ResponseType {
        val contentType = response.responseHeader("Content-Type")
        if (contentType == "application/x-richie-sqlite-diff") {
            return ResponseType.DIFF
        } else if (contentType == "application/vnd.sqlite3") {
            return ResponseType.SQLITE3
        }
        return ResponseType.UNKNOWN
    }

    private suspend fun startDiffCatalogUpdate(hash: String, generation: String) {
        withContext(CoroutineContexts.network) {
            try {
                // The trailing slash is removed so the path joins with exactly one slash, e.g.
                // base "base/" with hash "ab" and generation "3" gives
                // "base/diff/ab?generation=3".
                val response = requestFactory.makeMemory("${url.removeSuffix("/")}/diff/$hash?generation=$generation")
                processDBResponse(response)
            } catch(exception: Exception) {
                Log.warn("Error getting diff for organization catalog: ${organizationCatalogDatabase.organization} - ${exception.localizedMessage}")
            }
        }
    }

    private suspend fun startFullCatalogUpdate() {
        withContext(CoroutineContexts.network) {
            try {
                val response = requestFactory.makeMemory(url)
                processDBResponse(response)
            } catch (exception: Exception) {
                Log.warn("Error updating organization catalog: ${organizationCatalogDatabase.organization} - ${exception.localizedMessage}")
            }

        }
    }

    /**
     * Null metadata means there is nothing to diff against, so the whole catalog is fetched.
     */
    public suspend fun update() {
        val metadata = organizationCatalogDatabase.metadata()
        if (metadata != null) {
            startDiffCatalogUpdate(metadata.issuesHash, metadata.generation)
        } else {
            startFullCatalogUpdate()
        }
    }
}
