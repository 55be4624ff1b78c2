/*
 * Log.LogMessage that takes its text from a parameterless BookLibraryController method each time
 * message() is called.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.Log

public class `BookLibraryController$$ExternalSyntheticLambda38` : Log.LogMessage {
    public override fun `message`(): String = BookLibraryController.`$r8$lambda$o97U71AZbTmczALxDsa42aCArSo`()
}
