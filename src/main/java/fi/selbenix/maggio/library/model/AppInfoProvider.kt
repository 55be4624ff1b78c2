package fi.selbenix.maggio.library.model

/** Information about the app's state that the host keeps for others; sign-in sets [isSignedIn]. */
interface AppInfoProvider {
    var isSignedIn: Boolean
}
