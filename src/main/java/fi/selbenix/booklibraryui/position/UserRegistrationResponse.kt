/*
 * Gson-mapped registration reply; the JSON field user_key fills userKey.
 */
package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName

data class UserRegistrationResponse(
    @SerializedName("user_key")
    val userKey: String
)
