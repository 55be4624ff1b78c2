package fi.selbenix.booklibraryui.readinglist

import android.view.View
import android.widget.TextView
import androidx.core.view.isGone
import fi.selbenix.booklibraryui.Provider
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.library.BookLibrary
import fi.selbenix.booklibraryui.library.guids
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.extensions.token
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider

/**
 * The details screen's "my list" button: adds the item (all its formats) to the user's reading
 * list, or removes it when it is on the list. A tap first asks for the user's token, so the host
 * can have the user sign in; the list changes either way (kept on the device, and synced once there
 * is a token). Hidden while there is no reading list.
 */
class ReadingListViewController(
    private val button: View,
    private val label: TextView,
    private val bookLibrary: BookLibrary,
    private val metadata: Metadata,
    private val tokenProvider: TokenProvider,
) {
    init {
        button.setOnClickListener { toggle() }
        update()
    }

    /** Shows whether the item is on the list. */
    fun update() {
        val controller = Provider.readingListController.get()
        if (controller == null || !controller.hasReadingListStore) {
            button.isGone = true
            return
        }
        button.isGone = false
        label.setText(
            if (isOnList(controller)) R.string.booklibraryui_reading_list_remove else R.string.booklibraryui_reading_list_add
        )
    }

    private fun isOnList(controller: ReadingListController): Boolean =
        metadata.guids().any { controller.contains(it) }

    private fun toggle() {
        button.isEnabled = false
        tokenProvider.token(TokenProvider.RequestReason.NoToken(), TokenProvider.TokenRequestTrigger.READING_LIST_SYNC)
            .observeOn(UiScheduler.scheduler)
            .subscribeBy(
                onError = { button.isEnabled = true },
                onSuccess = {
                    button.isEnabled = true
                    val controller = Provider.readingListController.get() ?: return@subscribeBy
                    if (isOnList(controller)) controller.remove(metadata.guids()) else controller.add(metadata.guids())
                    update()
                    // Every screen listing the library shows the change.
                    bookLibrary.notifyListenersOnLibraryUpdated()
                }
            )
    }
}
