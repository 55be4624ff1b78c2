/*
 * Holds an app set identifier and its scope, both null when empty.
 */
package fi.selbenix.common.playservices

data class AppSetInfo(
    val identifier: String?,
    val scope: Int?
) {
    companion object {
        fun empty(): AppSetInfo {
            return AppSetInfo(null, null)
        }
    }
}
