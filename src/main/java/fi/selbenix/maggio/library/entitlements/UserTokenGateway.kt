/*
 * Process-wide token source backed by a UserProfile; until configure runs, getToken returns null
 * and setToken does nothing.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.maggio.library.UserProfile

object UserTokenGateway: TokenGateway {

    private var userProfile: UserProfile? = null

    fun configure(userProfile: UserProfile) {
        this.userProfile = userProfile
    }

    override fun getToken(): String? {
        // Removes the MaggioBearer marker wherever it appears, leaving the bare token.
        return userProfile?.authorization?.replace("MaggioBearer ", "")
    }

    override fun setToken(token: String?) {
        userProfile?.setBasicAuthorization(token)
    }
}
