package fi.selbenix.common.privacypolicy

import android.content.Context

/**
 * The user's privacy-policy consent, as the consent tool gives it to the analytics loggers.
 * Its members are the ones those loggers and the library activity use.
 */
interface PrivacyPolicyConsentInterface {
    /**
     * Lets the consent tool show its screens in [context] through [presentationHelper], for the
     * user [externalUserId] names (null when signed out).
     */
    fun configure(context: Context, presentationHelper: CmpPresentationHelper, externalUserId: () -> String?)

    /** The user signed in or out: the consent is looked up again for the new user. */
    fun loginStateChanged()
}
