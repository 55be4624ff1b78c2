/*
 * Persists EPUB3 reading positions as one JSON text file per guid under contentDirectory, spread
 * over subdirectories. savePosition serializes a Readium Locator with toJSON and writes it.
 * position and positions read the text back and build an Epub3Locator from it. All three run on
 * the file-system coroutine context. A guid with no saved file yields null, and positions leaves
 * such guids out.
 */
package fi.selbenix.booklibraryui.epub3

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Guid
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.common.extensions.prefix
import java.io.File
import org.readium.r2.shared.publication.Locator

/**
 * Locator store is a file based storage for opened epub3 books positions.
 */
internal class Epub3LocatorStore(
    private val contentDirectory: File
) {

    private val backgroundContext = CoroutineContexts.fs

    init {
        contentDirectory.mkdirs()
    }

    internal fun locator(guid: Guid): Epub3Locator? {
        val file = positionFile(guid)

        // A missing file only means nothing was saved yet, so it returns null without the warning
        // logged below.
        if (!file.exists()) {
            return null
        }

        val jsonString = Helpers.loadStringFromDisk(file)

        // A null from the loader counts as a failed read and is reported to callers the same way
        // as a missing position.
        if (jsonString == null) {
            Log.warn { "JSON could not be loaded from disk for $guid" }
            return null
        }

        return Epub3Locator.from(jsonString)
    }

    // Positions are stored in subdirectories named after the first character of the guid
    private fun positionFile(guid: Guid): File {
        val prefix = guid.toString().prefix(1)
        val directoryPath = File(contentDirectory, prefix)
        // Reads and writes both call this, so even looking up an unsaved guid creates its
        // subdirectory.
        if (directoryPath.exists().not()) {
            directoryPath.mkdirs()
        }
        return File(directoryPath, guid.toString())
    }

    suspend fun position(guid: Guid): Epub3Locator? {
        return withOuterScopeContext(backgroundContext) {
            Log.debug { "Loading position for $guid" }
            locator(guid)
        }
    }

    suspend fun positions(guids: Collection<Guid>): Map<Guid, Epub3Locator> {
        return withOuterScopeContext(backgroundContext) {
            // Guids are loaded one after another. Guids with no stored position are dropped, so
            // the map can be smaller than the input, and duplicate guids end up as one entry.
            guids.mapNotNull { guid ->
                val position = position(guid)
                position?.let {
                    guid to position
                }
            }.toMap()
        }
    }

    suspend fun savePosition(guid: Guid, locator: Locator) =
        withOuterScopeContext(backgroundContext) {
            Log.debug { "Saving position for $guid" }
            val file = positionFile(guid)
            // Stores the locator's full JSON form, which locator() later passes to
            // Epub3Locator.from.
            val jsonString = locator.toJSON().toString()
            Helpers.saveStringToDisk(file, jsonString)
        }
}
