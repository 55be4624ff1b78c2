package fi.selbenix.maggio.library.paywall

import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.rxjava.Observable

/**
 * The app's paywall as the purchase-flow pages (sign-in, register, paywall, welcome view) see it:
 * whether the user has access to the paid content, and when that may have changed. Access is
 * decided by the entitlements behind it (the server), never by a page.
 */
interface PaywallAccess {
    /** Whether the user has access to the paid content now. */
    val hasAccess: Boolean

    /**
     * Emits each time the user's access may have changed (a sign-in or sign-out, a purchase or
     * restore that the server has answered, an expiry), on the thread of the source.
     */
    val accessUpdates: Observable<Unit>
}

/**
 * The paywall of an app whose access comes from its entitlements provider (the distribution
 * service's, or several combined): the user has access when [entitlements] grants access to
 * everything.
 */
class EntitlementsPaywallAccess(
    private val entitlements: IssueAccessInformationProvider,
) : PaywallAccess {

    override val hasAccess: Boolean
        get() = entitlements.accessToEverything() == IssueAccess.HAS_ACCESS

    override val accessUpdates: Observable<Unit> = Observable.create<Unit> { emitter ->
        val listener = object : IssueAccessInformationProvider.Listener {
            override fun issueAccessInformationProviderDidUpdateAccessInformation(
                issueAccessInformationProvider: IssueAccessInformationProvider,
            ) {
                emitter.onNext(Unit)
            }

            override fun issueAccessInformationUpdateDidFailWithError(
                issueAccessInformationProvider: IssueAccessInformationProvider,
                error: Exception,
            ) {
                // A failed update can still have cleared the access (an expired or invalid token).
                emitter.onNext(Unit)
            }
        }
        entitlements.addAccessInformationUpdatesListener(listener)
        emitter.setCancellable { entitlements.removeAccessInformationUpdatesListener(listener) }
    }.share()
}
