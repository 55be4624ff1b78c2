/*
 * Adapts a TabTitleProvider to a RecyclerView: the row count and each row's text come from the
 * provider, rows use the platform's single-line list item layout, and a tap passes the row's
 * current adapter position to onTabSelected.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** The rows of the tab drawer: one title per tab; tapping a row reports its position. */
class TabListAdapter(
    private val tabTitleProvider: TabTitleProvider,
    private val layoutInflater: LayoutInflater,
    private val onTabSelected: (position: Int) -> Unit,
) : RecyclerView.Adapter<TabListAdapter.TabViewHolder>() {

    class TabViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(android.R.id.text1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder =
        TabViewHolder(layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false))

    override fun onBindViewHolder(holder: TabViewHolder, position: Int) {
        holder.title.text = tabTitleProvider.getTitle(position)
        holder.itemView.setOnClickListener {
            // The position is read at tap time rather than captured when binding, since rows can
            // move after binding; NO_POSITION, for a row being removed, reports nothing.
            val current = holder.bindingAdapterPosition
            if (current != RecyclerView.NO_POSITION) onTabSelected(current)
        }
    }

    override fun getItemCount(): Int = tabTitleProvider.count
}
