/*
 * Requests the app set identifier through a Play Services task and turns its callbacks into a
 * Single whose result is delivered on the UI scheduler. A failed task and an exception while
 * setting up the request both end as AppSetInfo.empty(), so subscribers never receive an error.
 */
package fi.selbenix.maggio.library

import android.content.Context
import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.internal.appset.zzr
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter

object AppSetIdProvider {
    fun appSetIdentifier(context: Context): Single<AppSetInfo> {
        return Single
            .create<AppSetInfo> { emitter -> requestAppSetId(context, emitter) }
            .onErrorReturn(AppSetIdProvider::emptyAppSetInfo)
            .observeOn(UiScheduler.scheduler)
    }

    private fun requestAppSetId(context: Context, emitter: SingleEmitter<AppSetInfo>) {
        val appSetIdInfoTask = zzr(context).appSetIdInfo

        appSetIdInfoTask.addOnSuccessListener { onAppSetIdSuccess(emitter, it) }
        appSetIdInfoTask.addOnFailureListener { onAppSetIdFailure(emitter, it) }
    }

    private fun onAppSetIdSuccess(emitter: SingleEmitter<AppSetInfo>, appSetIdInfo: AppSetIdInfo) {
        emitter.onSuccess(AppSetInfo(identifier = appSetIdInfo.id, scope = appSetIdInfo.scope))
    }

    /**
     * The exception is dropped, and a failed request emits an empty result as a success instead of
     * an error.
     */
    private fun onAppSetIdFailure(emitter: SingleEmitter<AppSetInfo>, e: Exception) {
        emitter.onSuccess(AppSetInfo.empty())
    }

    private fun emptyAppSetInfo(error: Throwable?): AppSetInfo {
        return AppSetInfo.empty()
    }
}
