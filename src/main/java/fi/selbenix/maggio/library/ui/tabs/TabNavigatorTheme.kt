/*
 * Plain value holders: the bar's background and selected-indicator colours as packed colour ints,
 * plus the selected title's colour group, optional typeface and size in sp.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.graphics.Typeface
import androidx.annotation.ColorInt
import fi.selbenix.common.appconfig.ColorGroup

/** Colours and title style of a tab navigator's bar. */
data class TabNavigatorTheme(
    @ColorInt val backgroundColor: Int,
    @ColorInt val selectedIndicatorColor: Int,
    val selectedItemTitleStyle: TitleStyle,
) {
    data class TitleStyle(
        val color: ColorGroup,
        val typeface: Typeface?,
        val textSizeSP: Float,
    )
}
