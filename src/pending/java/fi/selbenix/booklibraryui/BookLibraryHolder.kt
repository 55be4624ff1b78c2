/*
 * Holds one process-wide BookLibrary and fans its update callbacks out to registered listeners.
 * configure builds a BookLibrary wired to the private libraryListener, stores it and returns it.
 * After that, each update reaches every listener added through addLibraryListener. bookLibrary
 * stays null until configure runs, and a later configure replaces it while the registered
 * listeners stay in place.
 */
package fi.selbenix.booklibraryui

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.imageloading.CoverInfoProvider
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.BookLibrary.LibraryListener
import fi.selbenix.booklibraryui.library.EditionsBooksContext
import fi.selbenix.booklibraryui.library.LocalItemStore
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.shared.TokenProvider

object BookLibraryHolder {
    var bookLibrary: BookLibrary? = null
        private set

    /**
     * This is a set, so adding the same listener twice registers it only once.
     */
    private val listeners: MutableSet<LibraryListener> = mutableSetOf()
    /**
     * This is handed to each BookLibrary built by configure, and it routes that library's updates
     * to all registered listeners.
     */
    private val libraryListener: LibraryListener = object : LibraryListener {
        override fun onLibraryUpdated(bookLibrary: BookLibrary) {
            notifyListenersOnLibraryUpdated(bookLibrary)
        }
    }

    fun addLibraryListener(listener: LibraryListener) {
        listeners.add(listener)
    }

    fun configure(context: Context,
                  adManager: AdManager,
                  editionsBooksContext: EditionsBooksContext?,
                  tokenProvider: TokenProvider,
                  urlProvider: BookLibraryUrlProvider,
                  downloadFactory: UrlDownloadFactory,
                  downloadQueue: IUrlDownloadQueue,
                  coverInfoProvider: ProviderSingleWrapper<CoverInfoProvider>,
                  localItemStore: LocalItemStore): BookLibrary {

        return BookLibrary(
            context,
            adManager,
            editionsBooksContext,
            urlProvider,
            tokenProvider,
            downloadFactory,
            downloadQueue,
            coverInfoProvider,
            localItemStore,
            libraryListener)
                .also { bookLibrary = it }
    }

    fun notifyListenersOnLibraryUpdated(bookLibrary: BookLibrary) {
        // Iterates over a snapshot, so a listener may add or remove listeners during its callback
        // without breaking the loop.
        listeners.toSet().forEach { listener ->
            listener.onLibraryUpdated(bookLibrary)
        }
    }

    fun removeLibraryListener(listener: LibraryListener) {
        listeners.remove(listener)
    }
}
