package fi.selbenix.maggio.library.entitlements

import fi.selbenix.common.Optional
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.entitlements.JwtProvider
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single

/**
 * The app's entitlements: the access checks of its entitlement sources ([access]), and the
 * signed-in user's token (JWT) now and after every sign-in or sign-out ([credentialsChanges]), so
 * screens that load with the token load again.
 */
class EntitlementsProvider(
    private val access: IssueAccessInformationProvider,
    private val jwtProvider: JwtProvider?,
    credentialsChanges: Observable<Unit>,
) : IssueAccessInformationProvider by access {
    val jwtObservable: Observable<Optional<String>> =
        credentialsChanges.startWith(Unit).switchMapSingle { currentJwt() }

    private fun currentJwt(): Single<Optional<String>> = Single.create { emitter ->
        val provider = jwtProvider
        if (provider == null) {
            emitter.onSuccess(Optional(null))
        } else {
            provider.provideValidJwt(null) { jwt, _ -> emitter.onSuccess(Optional(jwt)) }
        }
    }
}
