package fi.selbenix.booklibraryui.position

import com.google.gson.annotations.SerializedName
import fi.selbenix.rxjava.Single

/**
 * What the keys file holds: the device key registered for each user key.
 */
data class StoredData(
    @SerializedName("device_keys")
    val deviceKeys: Map<String, String>?
)

/** No stored keys. */
val emptyData = StoredData(emptyMap())

/**
 * Progress of reading the keys file.
 */
sealed class LoadState

/** Nothing read yet. */
object Initial : LoadState()

/** A read is running; [future] gives its result. */
data class LoadStarted(val future: Single<StoredData>) : LoadState()

/** The keys are known in memory. */
data class Updated(val storedData: StoredData) : LoadState()
