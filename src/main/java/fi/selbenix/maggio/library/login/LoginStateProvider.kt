package fi.selbenix.maggio.library.login

import android.content.SharedPreferences
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/** Whether the user is signed in. */
enum class LoginState {
    SIGNED_IN,
    SIGNED_OUT,
}

/**
 * The user's sign-in state: signed in with the sign-in service's authorization in [userProfile]
 * (kept in [profilePreferences], the preferences the profile stores it in) or with the OAuth 2
 * service of [oauth2LoginManager]. [loginState] emits each change (a sign-in or a sign-out), not
 * the state at subscription: its subscribers react to the user signing in or out.
 */
class LoginStateProvider(
    private val userProfile: UserProfile,
    profilePreferences: SharedPreferences,
    private val oauth2LoginManager: OAuth2LoginManager?,
    scope: CoroutineScope,
) {
    /** The login state now; [loginState] then tells each change. */
    var state: LoginState = currentState()
        private set
    private val subject = PublishSubject.create<LoginState>()

    val loginState: Observable<LoginState> = subject

    // Kept in a field: the preferences hold their listeners weakly.
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        // A null key means the preferences were cleared.
        if (key == null || key == UserProfile.AUTH) {
            update()
        }
    }

    init {
        profilePreferences.registerOnSharedPreferenceChangeListener(preferenceListener)
        oauth2LoginManager?.credentialsDidChangeFlow?.onEach { update() }?.launchIn(scope)
    }

    private fun currentState(): LoginState =
        if (userProfile.isAuthenticated || oauth2LoginManager?.isSignedIn == true) LoginState.SIGNED_IN else LoginState.SIGNED_OUT

    private fun update() {
        val newState = currentState()
        if (newState != state) {
            state = newState
            subject.onNext(newState)
        }
    }
}
