package fi.selbenix.maggio.reader

import android.content.Context
import fi.selbenix.ads.KeyValueStore

/** The reader's app-wide stores. */
object Maggio {
    private const val GLOBAL_KEY_VALUE_STORE = "maggio_global"

    /** The key-value store shared by every screen of the app (e.g. which paywall notices were shown). */
    @JvmStatic
    fun getGlobalKeyValueStore(context: Context): KeyValueStore = KeyValueStore(context, GLOBAL_KEY_VALUE_STORE)
}
