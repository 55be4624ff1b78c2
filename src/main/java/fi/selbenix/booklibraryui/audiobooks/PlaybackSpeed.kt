package fi.selbenix.booklibraryui.audiobooks

import java.math.BigDecimal

/**
 * A playback speed the listener can pick. The ordinal is what gets stored in the preferences
 * (and is used as an index into [PlaybackSpeedProvider.speeds]), so the order must stay stable.
 */
enum class PlaybackSpeed(val floatValue: Float) {
    SPEED_0_75(0.75f),
    SPEED_1_0(1.0f),
    SPEED_1_25(1.25f),
    SPEED_1_5(1.5f),
    SPEED_1_75(1.75f),
    SPEED_2_0(2.0f),
    ;

    /** The label shown on the speed button: the multiplier without trailing zeros, e.g. "1.25x", "2x". */
    val stringValue: String
        get() = BigDecimal(floatValue.toString()).stripTrailingZeros().toPlainString() + "x"
}
