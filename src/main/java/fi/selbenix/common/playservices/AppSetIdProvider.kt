/*
 * Wraps the Play services app set ID lookup in a Single that ends in success rather than error: a
 * successful task yields the ID and its scope, and a failed task yields AppSetInfo.empty(). The
 * result is observed on UiScheduler.scheduler.
 */
package fi.selbenix.common.playservices

import android.content.Context

import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo

import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter

internal object AppSetIdProvider {
    private fun SingleEmitter<AppSetInfo>.startAppSetIdRequest(context: Context) {
        // The emitter is completed only from these task listeners, so the Single stays pending
        // until the task reports back.
        AppSet.getClient(context).appSetIdInfo.also { task ->
            task.addOnSuccessListener { info -> onAppSetIdInfo(info) }
            task.addOnFailureListener { exception -> onAppSetIdFailure(exception) }
        }
    }

    private fun SingleEmitter<AppSetInfo>.onAppSetIdInfo(info: AppSetIdInfo) {
        onSuccess(AppSetInfo(info.id, info.scope))
    }

    // A failed lookup still completes the single, with an empty result
    private fun SingleEmitter<AppSetInfo>.onAppSetIdFailure(exception: Exception) {
        onSuccess(AppSetInfo.empty())
    }

    /**
     * Used by onErrorReturn for errors raised inside create itself, such as one thrown by
     * getClient; the throwable is dropped.
     */
    private fun emptyAppSetInfo(throwable: Throwable): AppSetInfo {
        return AppSetInfo.empty()
    }

    fun appSetIdentifier(context: Context): Single<AppSetInfo> {
        return Single.create<AppSetInfo> { emitter ->
            emitter.startAppSetIdRequest(context)
        }.onErrorReturn (::emptyAppSetInfo).observeOn(UiScheduler.scheduler)
    }
}
