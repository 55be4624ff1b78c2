package fi.selbenix.common.utils

import android.content.res.ColorStateList
import android.util.StateSet

/**
 * Pairs are kept in insertion order, and ColorStateList returns the color of the first matching
 * spec, so a wildcard default must be added last.
 */
public class ColorStateListBuilder {
    private val states: MutableList<Pair<IntArray, Int>>
            = mutableListOf()

    /**
     * Adds a state which will be used to decide which color will be returned from
     * [ColorStateList#getColorForState].
     *
     * @param state a [ColorStateList] resulting from a build opetration with this builder
     * will return [color] when [state] is a part of a state set passed to
     * [ColorStateList#getColorForState]. Use null state to create default state (indicated
     * by [StateSet.WILD_CARD]).
     *
     * @param color a color associated with a [state]. Needs to be a packed 32 bit ARGB color.
     *
     * @see [ColorStateList#getColorForState]
     */
    public fun addState(state: Int? = null, color: Int) {
        // A null state becomes WILD_CARD, which matches any state set.
        val stateSpec = state?.let { intArrayOf(it) } ?: StateSet.WILD_CARD
        val pair = Pair(stateSpec, color)
        states.add(pair)
    }

    public fun build(): ColorStateList {
        // Specs and colors come from the same list in the same order, so index i of each stays
        // paired.
        val stateSpecs = states.map { it.first }.toTypedArray()
        val colors = states.map { it.second }.toIntArray()
        return ColorStateList(stateSpecs, colors)
    }

    public companion object {
        public fun build(block: (ColorStateListBuilder.() -> Unit)): ColorStateList {
            val builder = ColorStateListBuilder()
            builder.block()
            return builder.build()
        }
    }
}
