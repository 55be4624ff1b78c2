package fi.selbenix.editions.internal.entitlements

/** The app's entitlements provider, set when the editions are set up (null before that). */
internal object DistEntitlementsProviderHolder {
    var distEntitlementsProvider: DistEntitlementsProvider? = null
}
