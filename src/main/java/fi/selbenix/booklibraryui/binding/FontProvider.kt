package fi.selbenix.booklibraryui.binding

import android.content.Context
import android.graphics.Typeface
import androidx.databinding.BaseObservable

/**
 * The typefaces the library's texts use: the set [DataBindingValueProvider.Fonts], where a font it
 * leaves null falls back to the library's [DefaultFontProvider]. [notifyChange] tells bound views
 * to re-read the fonts.
 */
object FontProvider : BaseObservable(), DataBindingValueProvider.Fonts {
    private var defaultFonts: DataBindingValueProvider.Fonts? = null
    private var provider: DataBindingValueProvider.Fonts? = null

    fun initializeDefaultFontProvider(context: Context) {
        defaultFonts = DefaultFontProvider(context)
    }

    fun setProvider(fonts: DataBindingValueProvider.Fonts) {
        provider = fonts
    }

    override val categoryListItemFont: Typeface?
        get() = provider?.categoryListItemFont ?: defaultFonts?.categoryListItemFont
    override val progressValueFont: Typeface?
        get() = provider?.progressValueFont ?: defaultFonts?.progressValueFont
    override val progressUnitFont: Typeface?
        get() = provider?.progressUnitFont ?: defaultFonts?.progressUnitFont
}
