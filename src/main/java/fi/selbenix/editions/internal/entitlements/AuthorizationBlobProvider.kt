package fi.selbenix.editions.internal.entitlements

/** Supplies the authorization blob that proves the user's entitlements to the download-info service. */
interface AuthorizationBlobProvider {
    /** Gives a blob that has not expired (fetching a new one if needed), or null with the error. */
    fun authorizationBlob(completion: (authorization: String?, error: Exception?) -> Unit)
}
