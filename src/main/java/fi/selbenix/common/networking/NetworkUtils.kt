package fi.selbenix.common.networking

import java.util.Base64

object NetworkUtils {
    /** The value of an HTTP Basic Authorization header: "Basic " + base64("username:password"). */
    @JvmStatic
    fun encodeBasicAuthorization(username: String, password: String): String =
        "Basic " + Base64.getEncoder().encodeToString("$username:$password".toByteArray(Charsets.UTF_8))
}
