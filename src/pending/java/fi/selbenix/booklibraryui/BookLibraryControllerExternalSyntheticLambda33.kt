/*
 * Captures a ContentState.State and a BookLibraryController and forwards them, with the argument
 * as EditionsInitToken.InitCompletion, to one handler.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.booklibraryui.library.EditionsInitToken

public class `BookLibraryController$$ExternalSyntheticLambda33`(
    @JvmField val `f$1`: ContentState.State,
    @JvmField val `f$0`: BookLibraryController,
) : Function1<Any?, Any?> {
    /**
     * The handler receives f$0 before f$1, the reverse of the constructor's parameter order.
     */
    public override operator fun invoke(p0: Any?): Any?
        = BookLibraryController.`$r8$lambda$SzjKRwYZ_8I_LG7wygEM3KfsM0Y`(`f$0`, `f$1`, p0 as
            EditionsInitToken.InitCompletion)
}
