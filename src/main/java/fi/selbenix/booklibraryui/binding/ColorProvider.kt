/*
 * Every color getter reads through the colors property on each access. Once a host provider is
 * set, it replaces all the colors together, and the resource colors are used only while none is
 * set. One of initializeDefaultColorProvider or setProvider must run before the first read, or the
 * read throws IllegalStateException. Setting either one notifies nobody; a later notifyChange
 * redraws data-bound views and then emits on colorsUpdated.
 */
package fi.selbenix.booklibraryui.binding

import android.content.res.Resources
import androidx.core.content.res.ResourcesCompat
import androidx.databinding.BaseObservable
import fi.selbenix.booklibraryui.R
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

/**
 * The colors the library's views use: the host's [DataBindingValueProvider.Colors] when one was
 * set, otherwise the library's color resources. [notifyChange] tells bound views and
 * [colorsUpdated] subscribers to re-read the colors.
 */
object ColorProvider : BaseObservable(), DataBindingValueProvider.Colors {
    private var defaultColors: DataBindingValueProvider.Colors? = null
    private var provider: DataBindingValueProvider.Colors? = null
    /**
     * A PublishSubject replays nothing: subscribers see only the changes made after they
     * subscribe.
     */
    private val colorsUpdatedSubject = PublishSubject.create<Unit>()

    /** Emits after every [notifyChange]. */
    val colorsUpdated: Observable<Unit> = colorsUpdatedSubject

    /**
     * The resource colors are read once here; a later resource change needs another call.
     */
    fun initializeDefaultColorProvider(resources: Resources) {
        defaultColors = ResourceColors(resources)
    }

    /**
     * Replaces any earlier provider; bound views keep the old colors until notifyChange.
     */
    fun setProvider(colors: DataBindingValueProvider.Colors) {
        provider = colors
    }

    override fun notifyChange() {
        // Data-bound views are told first, then the colorsUpdated subscribers.
        super.notifyChange()
        colorsUpdatedSubject.onNext(Unit)
    }

    /**
     * There is no per-color fallback: the colors are non-null Ints, so a set provider answers
     * every one.
     */
    private val colors: DataBindingValueProvider.Colors
        get() = checkNotNull(provider ?: defaultColors) { "ColorProvider has not been initialized" }

    /**
     * Read on each access, not cached, so a provider set later shows on the next read.
     */
    override val categoryListItemColor: Int get() = colors.categoryListItemColor
    override val defaultActionBarBackgroundColor: Int get() = colors.defaultActionBarBackgroundColor
    override val segmentedControlTintColor: Int get() = colors.segmentedControlTintColor
    override val podcastListMainBackgroundColor: Int get() = colors.podcastListMainBackgroundColor
    override val podcastListMainTextColor: Int get() = colors.podcastListMainTextColor
    override val podcastListAlternateBackgroundColor: Int get() = colors.podcastListAlternateBackgroundColor
    override val podcastListAlternateTextColor: Int get() = colors.podcastListAlternateTextColor
    override val playerMainTintColor: Int get() = colors.playerMainTintColor
    override val playerAccentTintColor: Int get() = colors.playerAccentTintColor
    override val secondaryButtonFillUnselectedColor: Int get() = colors.secondaryButtonFillUnselectedColor
    override val secondaryButtonStrokeUnselectedColor: Int get() = colors.secondaryButtonStrokeUnselectedColor

    /** The library's own colors, read once from its color resources. */
    private class ResourceColors(resources: Resources) : DataBindingValueProvider.Colors {
        /**
         * A null theme resolves the color resource without theme attributes.
         */
        private fun color(resources: Resources, id: Int) = ResourcesCompat.getColor(resources, id, null)

        /**
         * Property initializers run in the constructor, so every color is fixed when the object is
         * made.
         */
        override val categoryListItemColor = color(resources, R.color.booklibraryui_category_list_item)
        override val defaultActionBarBackgroundColor = color(resources, R.color.booklibraryui_default_action_bar_background)
        override val segmentedControlTintColor = color(resources, R.color.booklibraryui_segmented_control_tint)
        override val podcastListMainBackgroundColor = color(resources, R.color.booklibraryui_podcast_list_main_background)
        override val podcastListMainTextColor = color(resources, R.color.booklibraryui_podcast_list_main_text)
        override val podcastListAlternateBackgroundColor = color(resources, R.color.booklibraryui_podcast_list_alternate_background)
        override val podcastListAlternateTextColor = color(resources, R.color.booklibraryui_podcast_list_alternate_text)
        override val playerMainTintColor = color(resources, R.color.audiobooks_player_main_tint)
        override val playerAccentTintColor = color(resources, R.color.audiobooks_player_accent_tint)
        override val secondaryButtonFillUnselectedColor = color(resources, R.color.booklibraryui_secondary_button_fill_unselected)
        override val secondaryButtonStrokeUnselectedColor = color(resources, R.color.booklibraryui_secondary_button_stroke_unselected)
    }
}
