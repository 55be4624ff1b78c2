// Stand-in for the EPUB3 reader's position keeping (part of that reader, which is not rebuilt), for the stand-in
// reader screen: compiled with the app, like StandInReaderActivity.
package fi.selbenix.stubs.reader

import android.app.Activity
import fi.selbenix.booklibraryui.epub3.SyncedPositionController
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.common.Guid
import fi.selbenix.common.Scopes
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.readium.r2.shared.publication.Locator

/**
 * An EPUB3 title's positions as its reader keeps them: a page's locator (its document and how far
 * into the book it is) goes to the library's locator store before the library's EPUB3 listener hears
 * of the progress; at the opening, the stored locator and another device's synced one go through the
 * library's position choice ([SyncedPositionController]).
 */
internal object Epub3Positions {
    /** Calls [open] on the main thread with the locator the book opens at (null: none yet) and whether it was a jump. */
    @JvmStatic
    fun opening(activity: Activity, library: BookLibrary, guid: Guid, open: (Locator?, Boolean) -> Unit) {
        Scopes.main.launch {
            val stored = library.epub3LocatorStore.position(guid)?.value
            val choice = library.syncedReadingPositionProvider?.let { SyncedPositionController(it).position(guid, stored, activity) }
            if (!activity.isDestroyed) open(choice?.locator ?: stored, choice?.jumpedToOtherDevice == true)
        }
    }

    /** Stores the locator of the document [href], [totalProgression] (0–1) into the book, and tells the library. */
    @JvmStatic
    fun moved(library: BookLibrary, guid: Guid, href: String, totalProgression: Double) {
        val json = JSONObject()
            .put("href", href)
            .put("type", "application/xhtml+xml")
            .put("locations", JSONObject().put("totalProgression", totalProgression))
        Scopes.main.launch {
            library.epub3LocatorStore.savePosition(guid, Locator.fromJSON(json)!!)
            library.epub3EventListener.onDidProgress(guid, totalProgression, false)
        }
    }

    /** The document a locator names; null for none. */
    @JvmStatic
    fun href(locator: Locator?): String? = locator?.toJSON()?.optString("href")
}
