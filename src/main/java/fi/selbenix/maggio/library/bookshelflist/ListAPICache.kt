package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.ExecutorPool
import fi.selbenix.rxjava.Single
import java.io.File
import java.util.concurrent.Executor

/**
 * Keeps the last list data received in [file], so the list shows offline. All file access runs on
 * the shared file-system executor.
 */
class ListAPICache(private val file: File, private val fsExecutor: Executor = ExecutorPool.fsExecutor) {

    /** Fire-and-forget: a failed save is not reported. */
    fun cache(json: String) {
        fsExecutor.execute {
            runCatching {
                file.parentFile?.mkdirs()
                val temp = File(file.path + ".tmp")
                temp.writeText(json, Charsets.UTF_8)
                if (!temp.renameTo(file)) {
                    file.writeText(json, Charsets.UTF_8)
                    temp.delete()
                }
            }
        }
    }

    fun delete() {
        fsExecutor.execute { file.delete() }
    }

    /** Reads the file on subscription; a missing file is an error. */
    fun read(): Single<String> = Single.create { emitter ->
        fsExecutor.execute {
            try {
                emitter.onSuccess(file.readText(Charsets.UTF_8))
            } catch (e: Exception) {
                emitter.tryOnError(e)
            }
        }
    }
}
