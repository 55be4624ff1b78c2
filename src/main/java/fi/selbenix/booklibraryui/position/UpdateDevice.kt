/*
 * Command carrying a device key for the position sync store.
 */
package fi.selbenix.booklibraryui.position

data class UpdateDevice(
    val deviceKey: String
): PositionSyncCommand()
