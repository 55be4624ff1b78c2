/*
 * Keeps the table of contents in a RecyclerView whose adapter holds two pieces of state: the
 * entries from the last setToc and the index of the bold entry. setToc, selectEntry,
 * updateProgress and openDrawer only change that state and let the adapter redraw, and rows read
 * it when they bind. The init block attaches the adapter and onDestroy detaches it.
 */
package fi.selbenix.booklibraryui.audiobooks

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.support.v4.media.session.PlaybackStateCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.databinding.ActivityAudiobookPlayerBinding

/**
 * The player screen's table of contents: a drawer over the player (the TOC header and list) with
 * one row per entry (title and length), the playing one in bold. A tap on a row hands its entry to
 * [onTocEntrySelected] and closes the drawer. The header shows the time listened of the whole item.
 */
internal class TocViewManager(
    private val binding: ActivityAudiobookPlayerBinding,
    private val onTocEntrySelected: (TocEntry) -> Unit,
) {
    /**
     * The drawer is the header's parent. The cast throws at construction if that parent is not a
     * View, and its visibility is the only open or closed state.
     */
    private val drawer: View = binding.audiobooksTocHeader.parent as View
    private val adapter = Adapter()

    val isDrawerOpen: Boolean
        get() = drawer.visibility == View.VISIBLE

    init {
        binding.audiobooksTocView.layoutManager = LinearLayoutManager(binding.root.context)
        binding.audiobooksTocView.adapter = adapter
    }

    fun setToc(toc: Toc) {
        adapter.entries = toc.entries
    }

    fun selectEntry(tocEntry: TocEntry?) {
        adapter.selectedIndex = tocEntry?.index
    }

    /** [progress]: seconds listened of the whole item, [total]: seconds left of it. */
    fun updateProgressHeader(progress: Int, total: Int) {
        val context = binding.root.context
        // The second figure is progress + total, the whole length: 600 seconds listened and 1200
        // left shows 600 of 1800 seconds.
        binding.audiobooksTocHeader.text = context.getString(R.string.audiobooks_toc_title) + "  " +
            DurationFormatter.formatSeconds(progress) + " / " + DurationFormatter.formatSeconds(progress + total)
    }

    /**
     * Only moves the bold row to currentTocEntry; the same entry again causes no redraw.
     */
    fun updateProgress(playbackState: PlaybackStateCompat?, currentTocEntry: TocEntry?) {
        selectEntry(currentTocEntry)
    }

    /** Opens the drawer with [currentTocEntry] in view. */
    fun openDrawer(currentTocEntry: TocEntry?) {
        selectEntry(currentTocEntry)
        drawer.visibility = View.VISIBLE
        // Scrolls to the row at the entry's index, which is its list position while the entries
        // are in index order from 0.
        currentTocEntry?.let { binding.audiobooksTocView.scrollToPosition(it.index) }
    }

    fun closeDrawer() {
        drawer.visibility = View.GONE
    }

    fun onDestroy() {
        binding.audiobooksTocView.adapter = null
    }

    private inner class Adapter : RecyclerView.Adapter<Adapter.Row>() {
        var entries: List<TocEntry> = emptyList()
            @SuppressLint("NotifyDataSetChanged")
            set(value) {
                field = value
                // Any new list redraws every row, since entries are not compared.
                notifyDataSetChanged()
            }

        var selectedIndex: Int? = null
            @SuppressLint("NotifyDataSetChanged")
            set(value) {
                // Equal values, null to null included, return early, so repeated updates for the
                // same entry redraw nothing.
                if (field == value) return
                field = value
                notifyDataSetChanged()
            }

        inner class Row(view: View) : RecyclerView.ViewHolder(view) {
            val title: TextView = view.findViewById(R.id.audiobooks_toc_entry_title)
            val duration: TextView = view.findViewById(R.id.audiobooks_toc_entry_duration)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Row =
            Row(LayoutInflater.from(parent.context).inflate(R.layout.audiobooks_toc_entry, parent, false))

        override fun getItemCount(): Int = entries.size

        override fun onBindViewHolder(holder: Row, position: Int) {
            val entry = entries[position]
            // An untitled entry shows its 1-based number: index 0 shows "1".
            holder.title.text = entry.title ?: (entry.index + 1).toString()
            // Bold is chosen by index, not guid; a null selectedIndex leaves every row plain.
            holder.title.typeface = if (entry.index == selectedIndex) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            holder.duration.text = DurationFormatter.formatSeconds(entry.duration)
            // Set on every bind because a recycled row still carries the previous entry's
            // listener. The drawer closes before the callback runs.
            holder.itemView.setOnClickListener {
                closeDrawer()
                onTocEntrySelected(entry)
            }
        }
    }
}
