/*
 * Result of an entitlements update: either a nullable token or a nullable error.
 */
package fi.selbenix.maggio.library.entitlements

sealed class EntitlementsUpdate {
    data class Success(val jwt: String?) : EntitlementsUpdate()
    data class Failure(val error: Throwable?) : EntitlementsUpdate()
}
