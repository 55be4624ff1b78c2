package fi.selbenix.common.files

import android.util.AtomicFile
import fi.selbenix.common.Helpers
import java.io.File
import java.io.IOException

/** A [DataStore] in one file, written atomically so a failed write keeps the old content. */
class AtomicFileDataStore(private val file: File) : DataStore {
    override fun read(): ByteArray? = try {
        AtomicFile(file).readFully()
    } catch (e: IOException) {
        null
    }

    override fun write(data: ByteArray): Boolean = Helpers.saveBytesToDisk(file, data)
}
