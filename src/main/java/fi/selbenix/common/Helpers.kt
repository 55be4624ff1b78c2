package fi.selbenix.common

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.security.MessageDigest

/** File, hashing, serialization and screen-unit helpers. File helpers report failure instead of throwing. */
object Helpers {
    /** The file's text (UTF-8), or null when it cannot be read. */
    @JvmStatic
    fun loadStringFromDisk(file: File): String? =
        try { file.readText() } catch (e: IOException) { null }

    /** Writes the text (UTF-8) atomically: the old content stays when writing fails. */
    @JvmStatic
    fun saveStringToDisk(file: File, string: String): Boolean = saveBytesToDisk(file, string.toByteArray())

    @JvmStatic
    fun saveBytesToDisk(file: File, bytes: ByteArray): Boolean {
        file.parentFile?.mkdirs()
        val atomicFile = AtomicFile(file)
        val stream = try { atomicFile.startWrite() } catch (e: IOException) {
            Log.warn("Cannot write $file", e)
            return false
        }
        return try {
            stream.write(bytes)
            atomicFile.finishWrite(stream)
            true
        } catch (e: IOException) {
            atomicFile.failWrite(stream)
            Log.warn("Cannot write $file", e)
            false
        }
    }

    /** Deletes the file or directory with everything in it; true when nothing is left. */
    @JvmStatic
    fun deleteDirectory(directory: File): Boolean = directory.deleteRecursively() || !directory.exists()

    @JvmStatic
    fun copyFile(source: File, destination: File): Boolean = try {
        destination.parentFile?.mkdirs()
        source.copyTo(destination, overwrite = true)
        true
    } catch (e: IOException) {
        Log.warn("Cannot copy $source to $destination", e)
        false
    }

    @JvmStatic
    fun copyDirectory(source: File, destination: File): Boolean = try {
        source.copyRecursively(destination, overwrite = true)
    } catch (e: IOException) {
        Log.warn("Cannot copy $source to $destination", e)
        false
    }

    /** Lower-case hex SHA-256 of the UTF-8 bytes of [string]. */
    @JvmStatic
    fun sha256Hash(string: String): String =
        MessageDigest.getInstance("SHA-256").digest(string.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Java serialization of [value], or null when it cannot be serialized. */
    @JvmStatic
    fun serialize(value: Any?): ByteArray? = try {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(value) }
        bytes.toByteArray()
    } catch (e: IOException) {
        Log.warn("Cannot serialize", e)
        null
    }

    /** The object serialized in [data], or null when it cannot be read. */
    @JvmStatic
    fun deserialize(data: ByteArray): Any? = try {
        ObjectInputStream(ByteArrayInputStream(data)).use { it.readObject() }
    } catch (e: IOException) {
        Log.warn("Cannot deserialize", e)
        null
    } catch (e: ClassNotFoundException) {
        Log.warn("Cannot deserialize", e)
        null
    }

    @JvmStatic
    fun convertDpToPixels(context: Context, dp: Float): Float = dp * context.resources.displayMetrics.density

    @JvmStatic
    fun convertPixelsToDp(context: Context, pixels: Float): Float = pixels / context.resources.displayMetrics.density

    @JvmStatic
    fun convertPixelsToDp(context: Context, pixels: Int): Float = convertPixelsToDp(context, pixels.toFloat())
}
