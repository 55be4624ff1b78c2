package fi.selbenix.booklibraryui.playlists

import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.audiobooks.Audiobook
import fi.selbenix.common.Guid
import fi.selbenix.common.extensions.token
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * A playlist download manager for maintaining the presented download state and
 * controlling downloads of the content in the given playlist.
 *
 * Errors are reported as [PlaylistDownloadManager.Event]s, where a single [PlaylistDownloadManager.Event.DownloadError]
 * unifies all the different reasons which can cause a download to fail.
 */
internal class PlaylistDownloadManager(private val playlistStore: PlaylistStore, private val playlistId: Guid) {
    sealed class Event {
        object DownloadError : PlaylistDownloadManager.Event()
        object DownloadStateChanged : PlaylistDownloadManager.Event()
    }

    /**
     * A PublishSubject replays nothing, so a new subscriber should read downloadState for the
     * current state.
     */
    private val eventPublisher = PublishSubject.create<PlaylistDownloadManager.Event>()
    val events: Observable<PlaylistDownloadManager.Event> = eventPublisher
    private val tokenProvider = Provider.tokenProvider

    private var eventDisposable: Disposable? = null

    // region Interface
    init {
        // Null when the store has no event stream for this playlist, so no events are ever
        // published. dispose() ends the subscription.
        eventDisposable = playlistStore.audiobookEvents(playlistId)?.subscribeBy(onNext = { handleEvent(it) })
    }

    private fun handleEvent(event: Audiobook.Event) {
        when (event) {
            // Every non-failure change becomes DownloadStateChanged. Listeners should re-read
            // downloadState for details.
            Audiobook.Event.DiskStateChanged,
            Audiobook.Event.LoadingStateChanged,
            Audiobook.Event.LoadingStopped,
            Audiobook.Event.LoadingSucceeded,
            Audiobook.Event.PresentationStateChanged -> { eventPublisher.onNext(PlaylistDownloadManager.Event.DownloadStateChanged) }
            is Audiobook.Event.LoadingFailed -> { eventPublisher.onNext(PlaylistDownloadManager.Event.DownloadError) }
        }
    }

    fun dispose() {
        eventDisposable?.dispose()
    }

    /**
     * For binding the UI to download changes, this provides a shortcut to the
     * download state of the playlist
     */
    val downloadState: PlaylistDownloadState?
        get() = playlistStore.downloadState(playlistId)

    /**
     * A token is fetched before the store call. A token failure errors this Single and is not
     * published as DownloadError.
     */
    fun toggleDownload(): Single<DownloadStartResult> {
        return tokenProvider
                .single
                .flatMap { it.token(TokenProvider.RequestReason.NoToken(playlistId.uuid), TokenProvider.TokenRequestTrigger.PLAYLISTS) }
                .map { playlistStore.download(playlistId, it.value) }
    }
}
