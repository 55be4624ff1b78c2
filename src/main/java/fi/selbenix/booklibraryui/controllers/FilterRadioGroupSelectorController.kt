/*
 * Drives a two- or three-segment radio group that picks one library filter and reports real
 * changes to a listener. The filters list is positional: index 0 belongs to the all-books button,
 * 1 to the middle button and 2 to the downloaded button. Property initializers run in declaration
 * order, so the buttons are resolved before the segmented controller checks the initial one. The
 * tint follows color-change events until onDestroyView is called, and verifyCurrentFilterSelection
 * re-reads the checked button into currentSelection without notifying the listener.
 */
package fi.selbenix.booklibraryui.controllers

import android.widget.RadioButton
import android.widget.RadioGroup
import fi.selbenix.booklibraryui.R
import fi.selbenix.booklibraryui.binding.ColorProvider
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.disposables.Disposable
import info.hoang8f.android.segmented.SegmentedGroup

class FilterRadioGroupSelectorController(
    private val radioGroup: RadioGroup,
    private var selectionListener: FilterSelector.SelectionListener,
    private val filters: List<Filter>,
    initialSelection: Filter? = null,
) : FilterSelector {

    /**
     * Exactly two or three filters are supported, because the buttons map to filters by index and
     * only a third filter enables the downloaded button.
     */
    init {
        RAssert.assert(filters.size == 2 || filters.size == 3)
    }

    private val allButton = radioGroup.findViewById<RadioButton>(R.id.segmentedControlButtonAllBooks)
    private val audiobooksButton = radioGroup.findViewById<RadioButton>(R.id.segmentedControlButtonAllBooksFiltered).apply { 
        // The middle button's label depends on filters[1]: CURRENTLY_READING gets its own text,
        // and any other filter is labelled as audiobooks.
        text = if (this@FilterRadioGroupSelectorController.filters[1] == Filter.CURRENTLY_READING) {
            radioGroup.resources.getString(R.string.booklibraryui_segmented_control_library_currently_reading)
        } else {
            radioGroup.resources.getString(R.string.booklibraryui_segmented_control_library_audiobooks)
        }
    }
    private val downloadedButton: RadioButton? = if (filters.size == 3) radioGroup.findViewById(R.id.segmentedControlButtonDownloaded) else null
    override var currentSelection: Filter = initialSelection ?: Filter.ALL
        private set
    
    private val segmentedControlController: SegmentedControlController = run {
        val buttonList = mutableListOf<RadioButton>(allButton, audiobooksButton)
        if (downloadedButton != null) {
            buttonList += downloadedButton
        }

        // Picks the initially checked button. A filter with no button, such as DOWNLOADED when
        // only two filters exist (downloadedButton is null), falls back to the all-books button.
        val currentButton = when (currentSelection) {
            Filter.ALL -> allButton
            Filter.AUDIOBOOKS, Filter.CURRENTLY_READING -> audiobooksButton
            Filter.DOWNLOADED -> downloadedButton
            else -> {
                if (RAssert.hardAssertionsEnabled) {
                    throw AssertionError("Assertion failure!")
                }
                Log.error { "Assertion failure!" }
                DebugUtils.printStackTrace(2)
                Log.debug { "Unexpected filter in list of filters: $currentSelection" }
                null
            }
        } ?: allButton

        // A tapped button is mapped back to its filter by position, so the callback and the
        // filters list must keep the same order.
        SegmentedControlController(buttonList, currentButton) { button ->
            when (button) {
                allButton -> changeSelection(filters[0])
                audiobooksButton -> changeSelection(filters[1])
                downloadedButton -> changeSelection(filters[2])
                else -> {}
            }
        }
    }


    /**
     * The listener only hears about real changes, so tapping the already selected segment does
     * nothing.
     */
    private fun changeSelection(selection: Filter) {
        if (currentSelection != selection) {
            this.currentSelection = selection
            selectionListener.onSelectionDidChange(selection)
        }
    }

    private var colorUpdateDisposable: Disposable? = null

    private fun updateSegmentedGroupColors() {
        (radioGroup as? SegmentedGroup)?.setTintColor(ColorProvider.segmentedControlTintColor)
    }

    /**
     * This init block comes after the colorUpdateDisposable declaration on purpose: moved above
     * it, the subscription stored here would be overwritten by that field's null initializer.
     */
    init {
        if (radioGroup is SegmentedGroup) {
            updateSegmentedGroupColors()
            colorUpdateDisposable = ColorProvider.colorsUpdated.subscribeBy(
                onNext = { updateSegmentedGroupColors() }
            )
        }
    }

    /**
     * Must be called when the view goes away, or the color subscription keeps this controller and
     * its views alive.
     */
    fun onDestroyView() {
        colorUpdateDisposable?.dispose()
        colorUpdateDisposable = null
    }

    override fun verifyCurrentFilterSelection() {
        // For example, with filters [ALL, CURRENTLY_READING], a checked middle button resolves to
        // CURRENTLY_READING because AUDIOBOOKS is not in the list. No checked button (id -1) or an
        // unknown id falls back to ALL.
        currentSelection = when (radioGroup.checkedRadioButtonId) {
            R.id.segmentedControlButtonAllBooks -> Filter.ALL
            R.id.segmentedControlButtonAllBooksFiltered -> {
                val filter = Filter.AUDIOBOOKS
                if (filters.contains(filter)) filter else Filter.CURRENTLY_READING
            }
            R.id.segmentedControlButtonDownloaded -> Filter.DOWNLOADED
            else -> {
                if (RAssert.hardAssertionsEnabled) {
                    throw AssertionError("Assertion failure!")
                }
                Log.error { "Assertion failure!" }
                DebugUtils.printStackTrace(2)
                Log.debug { "Unknown id" }
                Filter.ALL
            }
        }
    }
}
