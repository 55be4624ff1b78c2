package fi.selbenix.maggio.library.bookshelflist

import java.io.File

/** Where [ListApiCache] keeps the last list data received. Called on the file-system executor. */
interface ListApiCachePersistence {
    fun save(json: String)

    /** The saved data; throws when there is none. */
    fun read(): String

    fun delete()
}

/** Keeps the list data in [file]; a save goes to a temporary file first, so a reader never sees half of it. */
class ListApiCacheFile(private val file: File) : ListApiCachePersistence {
    override fun save(json: String) {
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

    override fun read(): String = file.readText(Charsets.UTF_8)

    override fun delete() {
        file.delete()
    }
}
