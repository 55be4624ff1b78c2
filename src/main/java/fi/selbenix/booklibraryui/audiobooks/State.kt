/*
 * Holds playback timing. The -2 defaults leave hasStartTime false.
 */
package fi.selbenix.booklibraryui.audiobooks

internal data class State(
    var startTime: Int = -2,
    var timePlayed: Int = -2,
) {
    val hasStartTime = startTime >= 0
}
