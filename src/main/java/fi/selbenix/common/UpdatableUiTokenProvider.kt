package fi.selbenix.common

import fi.selbenix.common.shared.TokenProvider

/**
 * A [TokenProvider] whose source can be replaced, and whose callbacks always arrive on the main
 * thread.
 */
class UpdatableUiTokenProvider(@Volatile private var tokenProvider: TokenProvider) : TokenProvider {
    fun setTokenProvider(tokenProvider: TokenProvider) {
        this.tokenProvider = tokenProvider
    }

    override fun token(
        reason: TokenProvider.RequestReason,
        trigger: TokenProvider.TokenRequestTrigger,
        callback: (String?) -> Unit,
    ) {
        tokenProvider.token(reason, trigger) { token ->
            UiThreadExecutor.execute { callback(token) }
        }
    }
}
