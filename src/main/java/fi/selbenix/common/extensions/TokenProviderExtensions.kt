package fi.selbenix.common.extensions

import fi.selbenix.common.Optional
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.rxjava.Single

/** The token as a Single; an empty Optional when the provider gives none. */
fun TokenProvider.token(
    reason: TokenProvider.RequestReason,
    trigger: TokenProvider.TokenRequestTrigger,
): Single<Optional<String>> = Single.create { emitter ->
    token(reason, trigger) { token -> emitter.onSuccess(Optional(token)) }
}
