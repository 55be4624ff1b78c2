package fi.selbenix.maggio.library.login

import android.app.Activity
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.URLAsyncFactory
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.TemporaryObjectHolder
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.entitlements.JwtProvider
import fi.selbenix.maggio.library.login.ui.WebViewActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

/**
 * Signs the user in with the app config's OAuth 2 service (authorization code flow with PKCE,
 * RFC 6749 and 7636) and keeps the tokens in [preferences]. [signIn] opens the service's sign-in
 * page in the in-app browser; the browser's redirect to the configured redirect URI comes back
 * through [handleRedirect], and the code is exchanged for tokens at the token endpoint. While a
 * sign-in is under way the process-wide marker "Oauth2LoginInProgress" is set, so the app does not
 * replace its config meanwhile.
 *
 * As the entitlements' [JwtProvider] it gives the access token (refreshed with the refresh token
 * when it has expired), and forgets the tokens when the server no longer accepts them and they
 * cannot be renewed. After a sign-in the entitlements are fetched again.
 * [credentialsDidChangeFlow] emits after each sign-in, renewal and loss of the tokens.
 */
class OAuth2LoginManager(
    private val configuration: OAuth2Configuration,
    private val preferences: SharedPreferences,
    private val urlAsyncFactory: URLAsyncFactory,
    private val scope: CoroutineScope,
) : JwtProvider {

    private val credentialsDidChange = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Emits (on the caller's collector) each time the stored credentials change. */
    val credentialsDidChangeFlow: SharedFlow<Unit> = credentialsDidChange

    /** The callers waiting for the renewal under way (touched on the main thread only). */
    private var pendingRefreshCompletions: MutableList<(String?, JwtProvider.Exception?) -> Unit>? = null

    /** Whether the user is signed in (has tokens from the service). */
    val isSignedIn: Boolean
        get() = preferences.getString(KEY_ACCESS_TOKEN, null) != null

    /** A sign-in started by [signIn], waiting for the browser's redirect. */
    private class PendingSignIn(val manager: OAuth2LoginManager, val state: String, val codeVerifier: String)

    /**
     * Opens the service's sign-in page over [activity]. False when the config does not name the
     * whole service (then nothing is opened).
     */
    fun signIn(activity: Activity): Boolean {
        if (!configuration.isComplete) {
            Log.warn("OAuth 2 sign-in is not fully configured: $configuration")
            return false
        }
        val state = randomToken()
        val codeVerifier = randomToken()
        val url = Uri.parse(configuration.authorizationUrl).buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", configuration.clientId)
            .appendQueryParameter("redirect_uri", configuration.redirectUri)
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", codeChallenge(codeVerifier))
            .appendQueryParameter("code_challenge_method", "S256")
            .apply { configuration.scope?.let { appendQueryParameter("scope", it) } }
            .build()
        TemporaryObjectHolder.setValue(LOGIN_IN_PROGRESS_KEY, PendingSignIn(this, state, codeVerifier))
        activity.startActivity(WebViewActivity.oauth2Intent(activity, url.toString(), configuration.redirectUri))
        return true
    }

    private fun completeSignIn(pending: PendingSignIn, redirect: Uri) {
        val error = redirect.getQueryParameter("error")
        if (error != null) {
            Log.warn("OAuth 2 sign-in refused: $error ${redirect.getQueryParameter("error_description").orEmpty()}")
            return
        }
        if (redirect.getQueryParameter("state") != pending.state) {
            Log.warn("OAuth 2 redirect with a wrong state ignored")
            return
        }
        val code = redirect.getQueryParameter("code") ?: run {
            Log.warn("OAuth 2 redirect without a code")
            return
        }
        // Main: the tokens, the listeners and the entitlements are handled on the main thread.
        scope.launch(Dispatchers.Main) {
            try {
                val tokens = post(
                    configuration.tokenUrl!!,
                    mapOf(
                        "grant_type" to "authorization_code",
                        "code" to code,
                        "redirect_uri" to configuration.redirectUri!!,
                        "client_id" to configuration.clientId!!,
                        "code_verifier" to pending.codeVerifier,
                    ),
                )
                storeTokens(tokens)
                Log.info("Signed in with OAuth 2")
                refreshEntitlements()
            } catch (e: Exception) {
                Log.warn("OAuth 2 code exchange failed: $e")
            }
        }
    }

    override fun provideValidJwt(issueGuid: UUID?, completion: (jwt: String?, exception: JwtProvider.Exception?) -> Unit) {
        val accessToken = preferences.getString(KEY_ACCESS_TOKEN, null)
        if (accessToken == null) {
            completion(null, JwtProvider.Exception("Not signed in"))
            return
        }
        val expiresAt = preferences.getLong(KEY_EXPIRES_AT, 0L)
        if (expiresAt == 0L || System.currentTimeMillis() < expiresAt - EXPIRY_MARGIN_MS) {
            completion(accessToken, null)
            return
        }
        val refreshToken = preferences.getString(KEY_REFRESH_TOKEN, null)
        if (refreshToken == null) {
            // An expired token without a way to renew it: the user has to sign in again.
            clearTokens()
            completion(null, JwtProvider.Exception("The access token has expired"))
            return
        }
        // Main: the tokens, the listeners and the entitlements are handled on the main thread.
        scope.launch(Dispatchers.Main) {
            // A renewal under way answers this request too: the refresh token is used only once.
            pendingRefreshCompletions?.let { it.add(completion); return@launch }
            val completions = mutableListOf(completion)
            pendingRefreshCompletions = completions
            val result: Pair<String?, JwtProvider.Exception?> = try {
                val tokens = post(
                    configuration.tokenUrl ?: throw IllegalStateException("No token URL"),
                    mapOf(
                        "grant_type" to "refresh_token",
                        "refresh_token" to refreshToken,
                        "client_id" to configuration.clientId.orEmpty(),
                    ),
                )
                storeTokens(tokens, previousRefreshToken = refreshToken)
                preferences.getString(KEY_ACCESS_TOKEN, null) to null
            } catch (e: TokenRefusedException) {
                if (preferences.getString(KEY_REFRESH_TOKEN, null) == refreshToken) clearTokens()
                null to JwtProvider.Exception("The refresh token was refused", e)
            } catch (e: Exception) {
                // Network trouble: the tokens are kept for a later try.
                null to JwtProvider.Exception("Could not refresh the access token", e)
            }
            pendingRefreshCompletions = null
            completions.forEach { it(result.first, result.second) }
        }
    }

    override fun jwtDoesNotProvideEntitlements(issueGuid: UUID?) {
        // The user is signed in but has no entitlement (for this issue): nothing to change here.
        Log.info("Signed-in user has no entitlement${issueGuid?.let { " for $it" } ?: ""}")
    }

    override fun jwtHasExpiredOrIsInvalid() {
        if (preferences.getString(KEY_REFRESH_TOKEN, null) != null) {
            // The next request renews the token first.
            preferences.edit().putLong(KEY_EXPIRES_AT, 1L).apply()
        } else {
            clearTokens()
        }
    }

    /** The user's access changes with the sign-in: the server is asked for the entitlements again. */
    private fun refreshEntitlements() {
        DistEntitlementsProviderHolder.distEntitlementsProvider?.refreshEntitlementsIgnoringExpiry()
    }

    private fun storeTokens(response: JSONObject, previousRefreshToken: String? = null) {
        val accessToken = response.optString("access_token").takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("No access_token in the token response")
        val expiresIn = response.optLong("expires_in", 0L)
        val refreshToken = response.optString("refresh_token").takeIf { it.isNotEmpty() } ?: previousRefreshToken
        preferences.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putLong(KEY_EXPIRES_AT, if (expiresIn > 0) System.currentTimeMillis() + expiresIn * 1000 else 0L)
            .apply { if (refreshToken != null) putString(KEY_REFRESH_TOKEN, refreshToken) else remove(KEY_REFRESH_TOKEN) }
            .apply()
        credentialsDidChange.tryEmit(Unit)
    }

    private fun clearTokens() {
        preferences.edit().remove(KEY_ACCESS_TOKEN).remove(KEY_REFRESH_TOKEN).remove(KEY_EXPIRES_AT).apply()
        credentialsDidChange.tryEmit(Unit)
    }

    /** A token request the server answered with an OAuth error (e.g. invalid_grant). */
    private class TokenRefusedException(message: String) : Exception(message)

    /** POSTs [form] (form-encoded) to [url] and returns the JSON answer of a 2xx response. */
    private suspend fun post(url: String, form: Map<String, String>): JSONObject {
        val body = form.entries.joinToString("&") { (key, value) ->
            URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
        val response = urlAsyncFactory.makeMemory(
            URLDownloadRequest(
                url = URL(url),
                method = URLDownload.RequestMethod.POST,
                headers = mapOf(
                    "Content-Type" to "application/x-www-form-urlencoded; charset=UTF-8",
                    "Accept" to "application/json",
                ),
                bytesToUpload = body.toByteArray(Charsets.UTF_8),
            ),
        )
        val text = String(response.bytes, Charsets.UTF_8)
        if (response.statusCode !in 200..299) {
            val error = runCatching { JSONObject(text).optString("error") }.getOrNull().orEmpty()
            if (response.statusCode in 400..499) {
                throw TokenRefusedException("HTTP ${response.statusCode} $error")
            }
            throw IllegalStateException("HTTP ${response.statusCode} from $url")
        }
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    companion object {
        /** The process-wide marker of a sign-in under way (see LibraryApplication). */
        const val LOGIN_IN_PROGRESS_KEY = "Oauth2LoginInProgress"

        private const val PREFIX = "fi.selbenix.maggio.library.login.OAuth2LoginManager."
        private const val KEY_ACCESS_TOKEN = PREFIX + "ACCESS_TOKEN"
        private const val KEY_REFRESH_TOKEN = PREFIX + "REFRESH_TOKEN"
        private const val KEY_EXPIRES_AT = PREFIX + "EXPIRES_AT"
        private const val EXPIRY_MARGIN_MS = 60_000L

        private val random = SecureRandom()

        /**
         * The browser reached the redirect URI of the sign-in under way: its code is exchanged for
         * tokens. False when no sign-in is waiting (the marker is then left as it was).
         */
        @JvmStatic
        fun handleRedirect(redirect: Uri): Boolean {
            val pending = TemporaryObjectHolder.removeValue(LOGIN_IN_PROGRESS_KEY) as? PendingSignIn ?: return false
            pending.manager.completeSignIn(pending, redirect)
            return true
        }

        /** The user left the sign-in page without signing in. */
        @JvmStatic
        fun cancelPendingSignIn() {
            TemporaryObjectHolder.removeValue(LOGIN_IN_PROGRESS_KEY)
        }

        private fun randomToken(): String {
            val bytes = ByteArray(32)
            random.nextBytes(bytes)
            return base64Url(bytes)
        }

        private fun codeChallenge(codeVerifier: String): String =
            base64Url(MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII)))

        private fun base64Url(bytes: ByteArray): String =
            Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
