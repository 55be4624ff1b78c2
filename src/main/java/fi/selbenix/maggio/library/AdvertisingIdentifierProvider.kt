/*
 * Reads the device advertising identifier off the caller's thread and delivers it on the UI
 * scheduler. Any failure becomes an empty result, so subscribers never see an error.
 */
package fi.selbenix.maggio.library

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers

object AdvertisingIdentifierProvider {
    fun advertisingIdentifier(context: Context): Single<AdvertisingInfo> {
        // The Unit seed exists only so the blocking lookup in map runs after the switch to the
        // computation scheduler.
        return Single.just<Unit>(Unit)
            .observeOn(Schedulers.computation())
            .map { fetchAdvertisingInfo(context, it) }
            .onErrorReturn(AdvertisingIdentifierProvider::emptyAdvertisingInfo)
            .observeOn(UiScheduler.scheduler)
    }

    private fun fetchAdvertisingInfo(context: Context, value: Unit): AdvertisingInfo {
        val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
        return AdvertisingInfo(info.id, info.isLimitAdTrackingEnabled)
    }

    private fun emptyAdvertisingInfo(error: Throwable?): AdvertisingInfo {
        return AdvertisingInfo(null, false)
    }
}
