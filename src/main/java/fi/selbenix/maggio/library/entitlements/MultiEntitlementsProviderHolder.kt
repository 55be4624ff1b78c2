package fi.selbenix.maggio.library.entitlements

import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider

/**
 * The app's combined entitlements provider, the access checks of a news feed's
 * `access_entitlements`. Nothing in this build sets it: the one entitlement source here, the
 * distribution service's provider, answers every access check with access (it does not handle
 * them), so a feed's entitlements are not checked per product and the news paywall's own check
 * (the signed-in user's product access) decides.
 */
object MultiEntitlementsProviderHolder {
    @Volatile
    var multiEntitlementsProvider: IssueAccessInformationProvider? = null
}
