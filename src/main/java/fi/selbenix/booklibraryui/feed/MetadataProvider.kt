package fi.selbenix.booklibraryui.feed

import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single

/** Gives the metadata of listed items, and tells which items the content no longer has. */
interface MetadataProvider {
    /** Guids the server reported as not found; the screens showing them close or drop them. */
    val unavailableGuids: Observable<Collection<Guid>>

    fun metadata(guids: List<Guid>, sourcePreference: SourcePreference): Single<List<Metadata>>
}
