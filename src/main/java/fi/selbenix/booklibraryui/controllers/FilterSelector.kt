package fi.selbenix.booklibraryui.controllers

/**
 * A control that lets the user pick one of the library [Filter]s (a segmented radio group or a
 * full-screen list).
 */
interface FilterSelector {
    interface SelectionListener {
        fun onSelectionDidChange(filter: Filter)
    }

    /** The filter the control shows as chosen. */
    val currentSelection: Filter

    /** Re-reads the chosen filter from the control, without notifying anybody. */
    fun verifyCurrentFilterSelection()
}
