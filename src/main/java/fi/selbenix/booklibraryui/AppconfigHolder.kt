/*
 * Reads the current BooksConfig and its JSON text through the store held by Provider, giving null
 * for both when Provider.appconfigStore.get() returns null.
 */
package fi.selbenix.booklibraryui

import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.BooksConfig
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.Single

object AppconfigHolder {
    private val appconfigStore: AppconfigStore<BooksConfig>?
        get() {
            return Provider.appconfigStore.get()
        }

    val appconfig: BooksConfig?
        get() {
            return appconfigStore?.appconfig
        }

    val appconfigJsonString: String?
        get() {
            return appconfigStore?.appconfigJsonString
        }

    /**
     * Goes through Provider's single instead of get(), so the listener comes from whichever store
     * that single emits.
     */
    val appconfigListener: Single<CurrentValueObservable<BooksConfig>>
        get() {
            return Provider.appconfigStore.single.map { appconfigStore ->
                appconfigStore.appconfigListener
            }
        }
}
