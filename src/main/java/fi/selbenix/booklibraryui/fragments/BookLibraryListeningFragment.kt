package fi.selbenix.booklibraryui.fragments

import android.os.Bundle
import androidx.fragment.app.Fragment
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.library.BookLibrary

/**
 * A fragment told of every change of the book library (entries added, removed or changing state)
 * while it exists, from onCreate to onDestroy.
 */
abstract class BookLibraryListeningFragment : Fragment() {
    private var listenedLibrary: BookLibrary? = null
    private var isCreated = false

    private val libraryListener = object : BookLibrary.LibraryListener {
        override fun onLibraryUpdated(bookLibrary: BookLibrary) {
            onBookLibraryUpdated(bookLibrary)
        }
    }

    abstract fun onBookLibraryUpdated(bookLibrary: BookLibrary)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCreated = true
        // The library may be set up later; the listener is added once it exists, unless the
        // fragment is gone by then.
        Provider.bookLibrary.get { bookLibrary ->
            if (isCreated && listenedLibrary == null) {
                listenedLibrary = bookLibrary
                bookLibrary.addLibraryListener(libraryListener)
            }
        }
    }

    override fun onDestroy() {
        isCreated = false
        listenedLibrary?.removeLibraryListener(libraryListener)
        listenedLibrary = null
        super.onDestroy()
    }
}
