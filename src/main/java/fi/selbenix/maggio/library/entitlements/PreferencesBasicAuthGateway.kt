/*
 * Supplies stored Basic credentials from shared preferences to callers of BasicAuthGateway.
 */
package fi.selbenix.maggio.library.entitlements

import android.content.SharedPreferences

class PreferencesBasicAuthGateway(private val preferences: SharedPreferences): BasicAuthGateway {
    override fun getBasicAuth(): String? {

        val basicAuthorization = preferences.getString("fi.selbenix.maggio.library.UserProfile.AUTH", null)

        // Missing values and values with any other prefix both yield null.
        if (basicAuthorization == null || !(basicAuthorization.startsWith("Basic "))) {
            return null
        }

        return basicAuthorization
    }
}
