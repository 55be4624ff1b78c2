/*
 * A Log.LogMessage with no captured value; the selector alone decides which static method supplies
 * the text, recomputed on each message() call.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.fragments.BookDetailsFragment
import fi.selbenix.common.Log

public class `BookLibraryController$$ExternalSyntheticLambda36`(
    @JvmField val `$r8$classId`: Int,
) : Log.LogMessage {
    /**
     * Selector 0 reads from BookLibraryController; any other value reads from BookDetailsFragment.
     */
    public override fun `message`(): String = when (`$r8$classId`) {
        0 -> BookLibraryController.`$r8$lambda$gxRIM6zGrOacjE86Bg715qRlN0k`()
        else -> BookDetailsFragment.`$r8$lambda$xGETCTQS5F_iwpkP7jlGs_nSRIQ`()
    }
}
