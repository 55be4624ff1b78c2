package fi.selbenix.booklibraryui.feed

import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.booklibraryui.metadata.SharedBookMetadata
import fi.selbenix.common.Guid
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single

/**
 * The metadata of library items for the screens. Music albums are listed in the "_music" composition
 * (when the app has one, [hasMusicComposition]); they are answered from it, every other item from
 * the [metadataProvider].
 */
class AppContentProvider(
    private val metadataProvider: MetadataProvider,
    private val compositionProvider: CompositionProvider,
    private val hasMusicComposition: Boolean,
) {
    private var musicComposition: CompositionModel? = null

    /** Guids the content no longer has; screens showing them close or drop them. */
    val unavailableGuids: Observable<Collection<Guid>> get() = metadataProvider.unavailableGuids

    /** Loads the music composition again from the server (nothing without one). */
    fun updateMusicComposition() {
        if (!hasMusicComposition) return
        compositionProvider.composition(MUSIC_COMPOSITION, SourcePreference.NETWORK).subscribeBy(
            onError = { Log.warn(it) },
            onSuccess = { musicComposition = it },
        )
    }

    /**
     * The metadata of [guids] in their order (items of other formats that come with them follow);
     * guids nothing is known of are left out.
     */
    fun itemMetadata(
        guids: List<Guid>,
        sourcePreference: SourcePreference = SourcePreference.LOCAL,
    ): Single<List<Metadata>> {
        val fromMusic = musicComposition?.books(guids).orEmpty()
        val found = fromMusic.map { it.guid }.toSet()
        val remaining = guids.filter { it !in found }
        if (remaining.isEmpty()) return Single.just(fromMusic)
        return metadataProvider.metadata(remaining, sourcePreference).map { remote ->
            val all = fromMusic + remote
            val order = guids.withIndex().associate { (index, guid) -> guid to index }
            all.sortedBy { order[it.guid] ?: Int.MAX_VALUE }
        }
    }

    /** The album of the music composition that has the track, while the composition is loaded. */
    fun albumForTrack(trackGuid: Guid): Metadata? =
        musicComposition?.items?.firstOrNull { album ->
            (album as? SharedBookMetadata)?.audioItem(trackGuid) != null
        }

    private companion object {
        const val MUSIC_COMPOSITION = "_music"
    }
}
