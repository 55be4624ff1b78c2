package fi.selbenix.maggio.library.books

import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.liveaudio.LiveAudioPlayer
import fi.selbenix.maggio.library.Provider
import fi.selbenix.rxjava.Single

/**
 * The library's way to the books feature (books, audiobooks, podcasts, live audio): the book
 * library controller the app instance publishes in Provider.bookLibraryController (none when the
 * app config has no books) and the live audio player.
 */
object BooksGateway {
    /** The book library controller; null while it is not published or when the app has no books. */
    @JvmStatic
    fun bookLibraryController(): BookLibraryController? = Provider.bookLibraryController.get()

    /** Emits, once the app instance has decided, whether the app has a book library controller. */
    @JvmStatic
    fun hasBookLibraryControllerSingle(): Single<Boolean> =
        Provider.bookLibraryController.single.map { it.value != null }

    /** The live audio player, once one has been created; null otherwise. */
    @JvmStatic
    fun liveAudioPlayer(): LiveAudioPlayer? = LiveAudioPlayer.instance
}
