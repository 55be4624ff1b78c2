/*
 * Builds and refreshes the book actions list dialog. show() closes any dialog already open, then
 * makes a ListView over an ArrayAdapter of labels, keeps the dialog and adapter in fields, and
 * fills the rows through update(). update() rebuilds the Item list and the adapter's labels in the
 * same order, so a clicked row's position picks its Item, and the click goes to the listener.
 * Dismissing the dialog clears the fields only if they still hold that dialog, and always calls
 * onDidCloseDialog.
 */
package fi.selbenix.booklibraryui.controllers

import android.app.Activity
import android.app.AlertDialog
import android.widget.ArrayAdapter
import android.widget.ListView
import fi.selbenix.booklibraryui.BookType
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.library.BookLibraryEntry
import fi.selbenix.booklibraryui.library.audioLibraryEntry
import fi.selbenix.booklibraryui.library.textLibraryEntry
import fi.selbenix.booklibraryui.metadata.Metadata
import fi.selbenix.common.Guid

/**
 * The book actions dialog of the details screen: per format of the item (its audio, its text) a
 * download or a delete of the downloaded copy, and, when the read state is known, mark as read or
 * unread. The dialog stays open while the user acts, and [update] shows the new states.
 */
class BookActionsMenuController(private val listener: Listener) {
    interface Listener {
        fun onDidClickItem(type: BookType, action: Action)
        fun onDidClickMarkAsRead(action: Action)
        fun onDidCloseDialog()
    }

    enum class Action { DOWNLOAD, DELETE, MARK_AS_READ, MARK_AS_UNREAD }

    /** One row: [type] is null for the read state row. */
    private data class Item(val type: BookType?, val action: Action, val label: String)

    private var dialog: AlertDialog? = null
    private var adapter: ArrayAdapter<String>? = null
    private var items: List<Item> = emptyList()

    fun show(activity: Activity, entries: Map<Guid, BookLibraryEntry>, metadata: Metadata, completed: Boolean?) {
        // Closing the earlier dialog also calls onDidCloseDialog through its dismiss listener.
        dialog?.dismiss()
        val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1)
        this.adapter = adapter
        val listView = ListView(activity)
        listView.adapter = adapter
        // Rows are looked up in items at click time, so a click follows the latest update; a
        // position past the list is ignored.
        listView.setOnItemClickListener { _, _, position, _ ->
            val item = items.getOrNull(position) ?: return@setOnItemClickListener
            if (item.type != null) {
                listener.onDidClickItem(item.type, item.action)
            } else {
                listener.onDidClickMarkAsRead(item.action)
            }
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle(metadata.title)
            .setView(listView)
            .setNegativeButton(R.string.booklibraryui_book_actions_close, null)
            .create()
        dialog.setOnDismissListener {
            // A dismiss that arrives for an older dialog after a newer one was shown must not
            // clear the newer one's fields.
            if (this.dialog === dialog) {
                this.dialog = null
                this.adapter = null
            }
            listener.onDidCloseDialog()
        }
        this.dialog = dialog
        // The fields must be set before this call, since update() returns without filling rows
        // when they are null.
        update(entries, metadata, completed)
        dialog.show()
    }

    /** Shows the current states in the open dialog. */
    fun update(entries: Map<Guid, BookLibraryEntry>, metadata: Metadata, completed: Boolean?) {
        val dialog = dialog ?: return
        val adapter = adapter ?: return
        // items and the labels come from the same list in the same order, so a row's position
        // indexes its Item.
        items = items(dialog, entries, metadata, completed)
        adapter.clear()
        adapter.addAll(items.map { it.label })
        adapter.notifyDataSetChanged()
    }

    private fun items(
        dialog: AlertDialog,
        entries: Map<Guid, BookLibraryEntry>,
        metadata: Metadata,
        completed: Boolean?,
    ): List<Item> {
        val resources = dialog.context.resources
        val result = mutableListOf<Item>()
        fun addFormat(type: BookType, entry: BookLibraryEntry?, formatName: Int) {
            // A missing entry counts as not downloaded and gives a Download row.
            val downloaded = entry?.isDownloaded(listOf(type)) == true
            val action = if (downloaded) Action.DELETE else Action.DOWNLOAD
            val text = if (downloaded) R.string.booklibraryui_book_actions_delete else R.string.booklibraryui_book_actions_download
            // The format name fills the action string, e.g. the download string with the audiobook
            // name.
            result.add(Item(type, action, resources.getString(text, resources.getString(formatName))))
        }
        if (metadata.hasAudio) {
            val format = if (metadata.isMusic) {
                R.string.booklibraryui_book_actions_format_album
            } else {
                R.string.booklibraryui_book_actions_format_audiobook
            }
            addFormat(BookType.Audio, metadata.audioLibraryEntry(entries), format)
        }
        metadata.textType?.let { textType ->
            addFormat(textType, metadata.textLibraryEntry(entries), R.string.booklibraryui_book_actions_format_text)
        }
        // Example: an audiobook with text, audio not downloaded, text downloaded, completed true
        // gives three rows: Download (audiobook), Delete (text), Mark as unread. With completed
        // null there is no read state row.
        when (completed) {
            true -> result.add(Item(null, Action.MARK_AS_UNREAD, resources.getString(R.string.booklibraryui_book_actions_mark_as_unread)))
            false -> result.add(Item(null, Action.MARK_AS_READ, resources.getString(R.string.booklibraryui_book_actions_mark_as_read)))
            null -> Unit
        }
        return result
    }
}
