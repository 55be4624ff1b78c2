package fi.selbenix.common.analytics

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

/**
 * Values from outside an event (device, platform and install identifiers) that an event logger
 * sends with every event, by attribute name.
 */
interface ExternalValueProvider {
    /** The current values; read for each event, so a changed value goes with the next event. */
    fun externalValues(): Map<String, Any>

    /** The app's identifiers for the analytics. */
    data class Values(
        /** The App Set ID, when Play services gave one. */
        val appSetIdentifier: String?,
        /** The consent tool's current consent, when the app has a consent tool. */
        val privacyPolicyConsent: () -> PrivacyPolicyConsentInterface?,
        /** The push service's token of this install, or "unknown". */
        val pushInstanceToken: String?,
        val appInstallIdentifier: AppInstallIdentifier,
        /** The advertising identifier, once Play services gave one (none on a device without them). */
        val advertisingIdentifier: () -> String? = { null },
    )
}
