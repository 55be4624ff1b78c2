/*
 * Builds the search screen in code rather than from a layout: a horizontal bar (an optional back
 * button, the title and a single-line query field) over a frame that fills the rest of the height
 * and holds the results. Every setting comes from the arguments bundle that create fills. A search
 * action trims the query, hides the keyboard, builds the URL from the template and swaps a new
 * results fragment into the frame. The feed settings are copied from the first news tab, with only
 * the URL changed.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.Provider

/**
 * The news search screen of the top bar's Search button: the user types a query and the news
 * feed of the search URL ([create]'s template with the query) is shown as a news section, with
 * the list, article and access settings of the library's first news tab.
 */
class SearchNewsFragment : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView; search reaches it by safe call so it can
     * hide the keyboard through the field's window token.
     */
    private var queryView: EditText? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val arguments = requireArguments()
        // The light and dark ints stored by create are rebuilt into a ColorGroup, and one colour
        // is picked for the current theme; it tints the back button and the whole screen.
        val backgroundColor = ColorGroup(
            arguments.getInt(ARG_BACKGROUND_LIGHT),
            arguments.getInt(ARG_BACKGROUND_DARK),
        ).colorForCurrentTheme(context)

        val bar = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        if (arguments.getBoolean(ARG_SHOW_BACK_BUTTON)) {
            bar.addView(ImageButton(context).apply {
                setImageResource(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
                setBackgroundColor(backgroundColor)
                contentDescription = context.getString(androidx.appcompat.R.string.abc_action_bar_up_description)
                setOnClickListener { close() }
            })
        }
        bar.addView(TextView(context).apply {
            text = arguments.getString(ARG_TITLE)
            textSize = 17f
            setPadding(padding(context), 0, padding(context), 0)
        })
        val query = EditText(context).apply {
            // With an id the framework saves and restores the typed text when the view is made
            // again.
            id = fi.selbenix.maggio.library.standalone.R.id.m_news_search_field
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            inputType = EditorInfo.TYPE_CLASS_TEXT
            // Runs for the keyboard's Search action or for an Enter key-down from a hardware
            // keyboard; returning true consumes it, while other actions and the Enter key-up
            // return false.
            setOnEditorActionListener { view, actionId, event ->
                val isEnter = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
                if (actionId == EditorInfo.IME_ACTION_SEARCH || isEnter) {
                    search(view.text.toString())
                    true
                } else {
                    false
                }
            }
        }
        queryView = query
        // Width 0 with weight 1 gives the field all the width left after the back button and the
        // title.
        bar.addView(query, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(backgroundColor)
            addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(
                FrameLayout(context).apply { id = R_ID_RESULTS },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
            )
        }
    }

    override fun onDestroyView() {
        queryView = null
        super.onDestroyView()
    }

    private fun search(text: String) {
        val query = text.trim()
        // A blank query does nothing, and the keyboard stays open.
        if (query.isEmpty()) return
        queryView?.let { view ->
            val inputMethodManager = view.context.getSystemService(InputMethodManager::class.java)
            inputMethodManager?.hideSoftInputFromWindow(view.windowToken, 0)
        }
        val template = requireArguments().getString(ARG_URL_TEMPLATE).orEmpty()
        if (template.isEmpty()) {
            Log.warn("News search has no search URL template")
            return
        }
        // Picks the first tab that has a news feed config; copy keeps its list, article and access
        // settings and replaces only the URL.
        val tabFeed = Provider.static.userProfile.tabConfigurationsFilteredWithTabGroups
            ?.firstNotNullOfOrNull { it.newsFeedConfig }
        if (tabFeed == null) {
            Log.warn("News search needs a news tab for its list settings; the app has none")
            return
        }
        val results = News3000Fragment.newInstance(
            position = 0,
            configuration = tabFeed.copy(url = searchUrl(template, query)),
            groupId = GROUP_ID,
            section = requireArguments().getString(ARG_TITLE).orEmpty(),
            isDynamicContent = true,
        )
        // Replace drops the previous results on each new search; commit is asynchronous, so the
        // new fragment appears after the transaction runs.
        childFragmentManager.beginTransaction()
            .replace(R_ID_RESULTS, results, "search results")
            .commit()
    }

    private fun close() {
        // Does nothing when no fragment presenter is set.
        Provider.fragmentPresenter.value?.closeFragment(this)
    }

    private fun padding(context: android.content.Context): Int =
        (PADDING_DP * context.resources.displayMetrics.density).toInt()

    companion object {
        private const val ARG_URL_TEMPLATE = "search_base_url_template"
        private const val ARG_TITLE = "title"
        private const val ARG_SHOW_BACK_BUTTON = "show_back_button"
        private const val ARG_BACKGROUND_LIGHT = "background_light"
        private const val ARG_BACKGROUND_DARK = "background_dark"
        private const val GROUP_ID = "search"
        private const val QUERY_PLACEHOLDER = "{query}"
        private const val PADDING_DP = 12
        // Generated once, when the companion is first used, so every instance in the process gives
        // its results frame the same id.
        private val R_ID_RESULTS = View.generateViewId()

        /**
         * The search URL of [query]: the template with [QUERY_PLACEHOLDER] replaced by the encoded
         * query, or, for a template without it, the base URL with the encoded query appended.
         */
        internal fun searchUrl(template: String, query: String): String {
            val encoded = Uri.encode(query)
            // Example: a template ending in "q=" and the query "a b" give "…q=a%20b"; with the
            // placeholder, every occurrence is replaced instead.
            return if (template.contains(QUERY_PLACEHOLDER)) template.replace(QUERY_PLACEHOLDER, encoded) else template + encoded
        }

        /**
         * The search screen for the search URL template [searchBaseUrlTemplate], titled [title],
         * with a back button when [showBackButton], on [backgroundColor].
         */
        @JvmStatic
        fun create(searchBaseUrlTemplate: String, title: String, showBackButton: Boolean, backgroundColor: ColorGroup): SearchNewsFragment =
            SearchNewsFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_URL_TEMPLATE, searchBaseUrlTemplate)
                    putString(ARG_TITLE, title)
                    putBoolean(ARG_SHOW_BACK_BUTTON, showBackButton)
                    putInt(ARG_BACKGROUND_LIGHT, backgroundColor.light)
                    putInt(ARG_BACKGROUND_DARK, backgroundColor.dark)
                }
            }
    }
}
