package fi.selbenix.maggio.library

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

// Shared lambda class; id selects which body runs.
class StandaloneAppLambda7(private val id: Int, private val target: Any) : () -> Any? {
    override fun invoke(): Any? {
        return when (id) {
            // Any id other than 0 returns target unchanged, acting as a constant supplier.
            0 -> StandaloneApp.consentLambda(target as PrivacyPolicyConsentInterface)
            else -> target
        }
    }
}
