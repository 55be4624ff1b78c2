package fi.selbenix.maggio.library

import fi.selbenix.common.promise.ProviderSingleOptionalWrapper

/** Process-wide markers of what the user has been shown. */
object HelperProvider {
    /** Set once the library (the main activity) has been on screen in this process. */
    val mainActivityShown: ProviderSingleOptionalWrapper<Boolean> = ProviderSingleOptionalWrapper()
}
