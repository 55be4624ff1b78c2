package fi.selbenix.maggio.library.ui

/** Opens the sign-in view, for content that asks the user to sign in. */
fun interface SignInCallbacks {
    fun showLogin()
}
