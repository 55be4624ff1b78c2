package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Helpers
import fi.selbenix.rxjava.Single

/** Keeps a catalogue of editions current on disk. */
interface EditionsProvider {
    /** Brings the catalogue up to date; emits true when its file was rewritten, false when nothing changed. */
    fun update(): Single<Boolean>
}

/** The id of a feed, from its URL: safe as a file name and as a preferences key. */
fun urlToId(url: String): String = Helpers.sha256Hash(url)
