package fi.selbenix.booklibraryui.binding

import android.content.Context
import android.graphics.Typeface
import fi.selbenix.booklibraryui.R

/**
 * The library's fonts: each is the font family named by a string resource (e.g. "sans-serif-medium"),
 * so an app can change them by overriding the resources, or subclass this to replace single fonts.
 */
open class DefaultFontProvider(context: Context) : DataBindingValueProvider.Fonts {
    private val resources = context.resources

    private fun font(familyNameId: Int): Typeface =
        Typeface.create(resources.getString(familyNameId), Typeface.NORMAL)

    override val categoryListItemFont: Typeface? = font(R.string.booklibraryui_font_category_list_item)
    override val progressValueFont: Typeface? = font(R.string.booklibraryui_font_progress_value)
    override val progressUnitFont: Typeface? = font(R.string.booklibraryui_font_progress_unit)
}
