package fi.selbenix.booklibraryui.controllers

import android.widget.CompoundButton
import android.widget.RadioButton

/**
 * Keeps exactly one of [segmentedControlItems] checked, starting with [selectedSegment], and calls
 * [onSegmentSelected] when the user checks another one.
 */
class SegmentedControlController(
    private val segmentedControlItems: List<RadioButton>,
    selectedSegment: RadioButton,
    private val onSegmentSelected: (RadioButton) -> Unit,
) {
    var selectedSegment: RadioButton = selectedSegment
        private set

    private val checkedChangeListener = CompoundButton.OnCheckedChangeListener { button, isChecked ->
        if (isChecked && button != this.selectedSegment) {
            select(button as RadioButton)
            onSegmentSelected(button)
        }
    }

    init {
        // The initial selection is applied before listening, so it is not reported.
        select(selectedSegment)
        segmentedControlItems.forEach { it.setOnCheckedChangeListener(checkedChangeListener) }
    }

    private fun select(segment: RadioButton) {
        selectedSegment = segment
        segmentedControlItems.forEach { item ->
            val checked = item == segment
            if (item.isChecked != checked) {
                item.setOnCheckedChangeListener(null)
                item.isChecked = checked
                item.setOnCheckedChangeListener(checkedChangeListener)
            }
        }
    }
}
