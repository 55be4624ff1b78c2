/*
 * Command carrying a user key for the position sync store.
 */
package fi.selbenix.booklibraryui.position

data class UpdateUser(
    val userKey: String
): PositionSyncCommand()
