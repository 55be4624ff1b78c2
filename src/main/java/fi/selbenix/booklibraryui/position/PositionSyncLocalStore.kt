package fi.selbenix.booklibraryui.position

import com.google.gson.Gson
import fi.selbenix.common.Helpers
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.File
import java.util.concurrent.Executor

/**
 * Stores user keys, device keys and content positions received from the server on disk.
 *
 * All methods return an [Effect] that does its disk access on the background executor.
 */
class PositionSyncLocalStore internal constructor(
    backgroundExecutor: Executor,
    private val keysFile: File,
    private val contentPositionsFile: File,
    private val gson: Gson,
    mainExecutor: Executor
) {
    private val mainScheduler: Scheduler = Schedulers.from(mainExecutor)
    private val backgroundScheduler: Scheduler = Schedulers.from(backgroundExecutor)

    /**
     * State of loading the stored keys from [keysFile].
     */
    private var loadState: LoadState = Initial

    /**
     * Returns a single with the stored keys, reading [keysFile] only on the first call.
     */
    private fun load(): Single<StoredData> {
        return when (val it = loadState) {
            is Updated -> Single.just(it.storedData)
            // The cached single is kept as the in-flight state, so calls made before the first
            // read finishes share one disk read instead of starting another.
            Initial -> loadFromDisk().also {
                loadState = LoadStarted(it)
            }
            is LoadStarted -> it.future
        }
    }

    /**
     * The result is cached, so subscribing again returns the same keys without rereading the file.
     */
    private fun loadFromDisk(): Single<StoredData> = Single.fromCallable {
        val json = Helpers.loadStringFromDisk(keysFile)
        // Unreadable content is treated as no stored keys
        val storedData = try {
            gson.fromJson(json, StoredData::class.java)
        } catch (e: Exception) {
            null
        }
        // A null result from the parser also falls back to emptyData, so callers always receive a
        // non-null value.
        storedData ?: emptyData
    }.cache().subscribeOn(backgroundScheduler).observeOn(mainScheduler)

    private fun saveToDisk(data: StoredData) {
        Single.fromCallable {
            Helpers.saveStringToDisk(keysFile, gson.toJson(data))
        }.subscribeOn(backgroundScheduler).subscribeBy()
    }

    /**
     * Sends action [UpdateWithServerState] with [ServerState] loaded from [contentPositionsFile].
     */
    fun loadContentPositions() = Effect<PositionSyncCommand> { completion ->
        Single.fromCallable {
            // If reading or parsing fails, no action is sent, because only onSuccess calls the
            // completion.
            gson.fromJson(
                Helpers.loadStringFromDisk(contentPositionsFile),
                ContentPositions::class.java
            )
        }.subscribeOn(backgroundScheduler)
            .observeOn(mainScheduler)
            .subscribeBy(onSuccess = { contentPositions ->
                completion(
                    UpdateWithServerState(
                        ServerState(contentPositions, null),
                        null
                    )
                )
            })
    }

    /**
     * Sends action [UpdateWithStoredKeys] with device keys deserialised from [keysFile].
     */
    fun readStoredKeys() = Effect<PositionSyncCommand> { completion ->
        load().subscribe { storedData ->
            completion(UpdateWithStoredKeys((storedData?.deviceKeys ?: emptyMap())))
        }.ignoreDisposable()
    }

    /**
     * Removes user keys, device keys and content positions from disk.
     */
    fun removeLocalContent() = Effect<PositionSyncCommand> {
        loadState = Updated(emptyData)
        Single.fromCallable {
            keysFile.delete()
            contentPositionsFile.delete()
        }.subscribeOn(backgroundScheduler).subscribeBy()
    }

    /**
     * Saves content positions to [contentPositionsFile].
     */
    fun saveContentPositions(json: String) = Effect<PositionSyncCommand> {
        Single.fromCallable {
            Helpers.saveStringToDisk(contentPositionsFile, json)
        }.subscribeOn(backgroundScheduler).subscribeBy()
    }

    /**
     * Stores the device key of the user into [keysFile].
     */
    fun saveDeviceKey(userKey: String, deviceKey: String) = Effect<PositionSyncCommand> {
        // This waits for any pending disk read, so the new key is merged into the stored keys
        // rather than replacing them.
        load().subscribe {
            // The stored map is copied before the change, and an existing key for the same user is
            // overwritten.
            val deviceKeys = (it?.deviceKeys?.toMutableMap() ?: mutableMapOf()).apply { put(userKey, deviceKey) }
            val data = StoredData(deviceKeys)
            // Later loads return this in-memory data at once, without waiting for the write to
            // finish.
            loadState = Updated(data)
            saveToDisk(data)
        }.ignoreDisposable()
    }
}
