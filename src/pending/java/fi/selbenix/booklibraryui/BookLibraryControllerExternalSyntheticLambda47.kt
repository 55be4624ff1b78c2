/*
 * Selector-driven function without captured state that routes a List to BookLibraryController or a
 * Boolean to PlaybackConnectionMonitor.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.audiobooks.PlaybackConnectionMonitor

/* synthetic */ class `BookLibraryController$$ExternalSyntheticLambda47`(
    @JvmField val `$r8$classId`: Int,
) : Function1<Any?, Any?> {
    /**
     * A nonzero selector with a List argument fails the Boolean cast.
     */
    override fun invoke(p0: Any?): Any? = when (`$r8$classId`) {
        0 -> BookLibraryController.`$r8$lambda$yFFEvDswozltdeZ1uKwYT4oAIJA`(p0 as List<*>)
        else -> PlaybackConnectionMonitor.`$r8$lambda$oSD_A2tMqUPD3QFUMW23nFzH4d4`(p0 as Boolean)
    }
}
