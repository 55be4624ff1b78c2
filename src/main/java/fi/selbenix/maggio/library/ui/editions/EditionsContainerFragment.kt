/*
 * Builds its whole view in code: a vertical LinearLayout with a TabLayout on top and a FrameLayout
 * below that holds one child fragment per issue type. The tab bar is filled from the titles
 * argument, and a tab's position is used as an index into the types argument, so the two lists
 * line up by position. select hides every other child, found by its type tag, and then shows or
 * adds the chosen one in a single immediate transaction. The content id is kept in a field and in
 * the saved state, so child fragments restored after recreation find their container again.
 */
package fi.selbenix.maggio.library.ui.editions

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout

/**
 * The page of the config's issue tabs: a tab bar with their titles over the issue screen of the
 * selected one ([IssuesFragment], by the tab's type). Screens are kept (hidden) when another tab is
 * selected.
 */
class EditionsContainerFragment : Fragment() {
    private val titles: List<String> get() = requireArguments().getStringArrayList(ARG_TITLES).orEmpty()
    private val types: List<String> get() = requireArguments().getStringArrayList(ARG_TYPES).orEmpty()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val tabs = TabLayout(context)
        // The id is taken from the field when the view is rebuilt on the same instance, then from
        // saved state, and otherwise a new id is generated; restored child fragments are attached
        // to their old container id, so a fresh id would leave them without a place in the layout.
        val restoredId = if (contentId != View.NO_ID) contentId else savedInstanceState?.getInt(KEY_CONTENT_ID, View.NO_ID) ?: View.NO_ID
        val content = FrameLayout(context).apply { id = if (restoredId != View.NO_ID) restoredId else View.generateViewId() }
        // The tabs are added before the listener is set, so the automatic selection of the first
        // tab calls no select; onViewCreated makes that first selection.
        titles.forEach { tabs.addTab(tabs.newTab().setText(it)) }
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = select(content.id, tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(tabs, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // A height of 0 with weight 1 makes the content fill all the height left under the tab
            // bar.
            addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }.also { contentId = content.id }
    }

    /**
     * Stays NO_ID until the first onCreateView runs.
     */
    private var contentId = View.NO_ID

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_CONTENT_ID, contentId)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With an empty types list there is nothing to show, and types[0] would not exist.
        if (types.isNotEmpty()) select(contentId, 0)
    }

    private fun select(containerId: Int, index: Int) {
        // commitNow after the state is saved would throw IllegalStateException, so a tab selected
        // at that moment is ignored.
        if (childFragmentManager.isStateSaved) return
        val transaction = childFragmentManager.beginTransaction()
        // The type string is the tag, so each type has at most one child. For example, with types
        // [issues, bookmarks] and index 1, "issues" is hidden if it was added, and "bookmarks" is
        // shown or created.
        types.forEachIndexed { i, type ->
            val fragment = childFragmentManager.findFragmentByTag(type)
            if (i != index && fragment != null) transaction.hide(fragment)
        }
        val type = types[index]
        val existing = childFragmentManager.findFragmentByTag(type)
        if (existing != null) transaction.show(existing) else transaction.add(containerId, IssuesFragment.create(type), type)
        // Runs synchronously, so the next select already finds the fragment this one added.
        transaction.commitNow()
    }

    companion object {
        private const val ARG_TITLES = "titles"
        private const val ARG_TYPES = "types"
        private const val KEY_CONTENT_ID = "contentId"

        fun create(titles: List<String>, types: List<String>) = EditionsContainerFragment().apply {
            arguments = bundleOf(ARG_TITLES to ArrayList(titles), ARG_TYPES to ArrayList(types))
        }
    }
}
