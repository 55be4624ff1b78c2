package fi.selbenix.booklibraryui.binding

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.databinding.BaseObservable
import fi.selbenix.booklibraryui.R

/**
 * Backgrounds drawn from the [ColorProvider] colors, with sizes read from the resources given to
 * [configure]. Each read gives a new drawable, so views never share one drawable's state.
 * [notifyChange] tells bound views to fetch them again (after the colors changed).
 */
object DrawableProvider : BaseObservable() {
    private var secondaryButtonCornerRadius: Float? = null
    private var secondaryButtonStrokeWidth: Int? = null

    fun configure(resources: Resources) {
        secondaryButtonCornerRadius =
            resources.getDimension(R.dimen.booklibraryui_detail_secondary_button_corner_radius)
        secondaryButtonStrokeWidth =
            resources.getDimensionPixelSize(R.dimen.booklibraryui_detail_secondary_button_stroke_width)
    }

    /** The rounded, outlined background of the details screen's secondary (round) buttons. */
    val detailSecondaryButtonBackground: Drawable
        get() = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = checkNotNull(secondaryButtonCornerRadius) { "DrawableProvider has not been configured" }
            setColor(ColorProvider.secondaryButtonFillUnselectedColor)
            setStroke(
                checkNotNull(secondaryButtonStrokeWidth) { "DrawableProvider has not been configured" },
                ColorProvider.secondaryButtonStrokeUnselectedColor
            )
        }
}
