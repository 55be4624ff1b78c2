package fi.selbenix.maggio.library.entitlements

import org.json.JSONObject
import java.util.Base64

/**
 * A JSON Web Token as received; [sub] is the subject claim of its payload, or null when the token
 * cannot be read or has no subject. The signature is not checked here (the server checks it).
 */
class Jwt(val jwt: String) {
    val sub: String? = runCatching {
        val payload = jwt.split('.')[1]
        val json = String(Base64.getUrlDecoder().decode(payload.trimEnd('=')), Charsets.UTF_8)
        JSONObject(json).optString("sub").takeIf { it.isNotEmpty() }
    }.getOrNull()
}
