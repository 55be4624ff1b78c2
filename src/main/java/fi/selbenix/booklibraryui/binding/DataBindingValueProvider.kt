package fi.selbenix.booklibraryui.binding

import android.graphics.Typeface
import androidx.annotation.ColorInt

/**
 * The styling values the library's views are bound to. A host app can hand its own [Fonts] and
 * [Colors] to BookLibraryController; without them the library's defaults (resources) are used.
 */
interface DataBindingValueProvider {
    /** Typefaces of the library's texts. A null font falls back to the library's default font. */
    interface Fonts {
        val categoryListItemFont: Typeface?
        val progressValueFont: Typeface?
        val progressUnitFont: Typeface?
    }

    /** Colors of the library's views, as packed ARGB values. */
    interface Colors {
        @get:ColorInt val categoryListItemColor: Int
        @get:ColorInt val defaultActionBarBackgroundColor: Int
        @get:ColorInt val segmentedControlTintColor: Int
        @get:ColorInt val podcastListMainBackgroundColor: Int
        @get:ColorInt val podcastListMainTextColor: Int
        @get:ColorInt val podcastListAlternateBackgroundColor: Int
        @get:ColorInt val podcastListAlternateTextColor: Int
        @get:ColorInt val playerMainTintColor: Int
        @get:ColorInt val playerAccentTintColor: Int
        @get:ColorInt val secondaryButtonFillUnselectedColor: Int
        @get:ColorInt val secondaryButtonStrokeUnselectedColor: Int
    }
}
