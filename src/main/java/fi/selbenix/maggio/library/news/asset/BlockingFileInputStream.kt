package fi.selbenix.maggio.library.news.asset

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * An input stream that can be handed out before its content exists: reads block until the
 * content arrives, in memory ([bytesAreInMemory]) or as a file ([fileIsAvailable]), or until
 * [noContent] says there will be none (the stream is then empty). Reads give up after
 * [timeoutMillis] with an IOException.
 */
class BlockingFileInputStream(private val timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS) : InputStream() {
    private val ready = CountDownLatch(1)

    @Volatile
    private var source: InputStream? = null

    fun bytesAreInMemory(bytes: ByteArray) = supply(ByteArrayInputStream(bytes))

    fun fileIsAvailable(file: File) = supply(FileInputStream(file))

    fun noContent() = supply(ByteArrayInputStream(ByteArray(0)))

    private fun supply(stream: InputStream) {
        synchronized(this) {
            if (source != null) {
                stream.close()
                return
            }
            source = stream
        }
        ready.countDown()
    }

    private fun awaitSource(): InputStream {
        try {
            if (!ready.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                throw IOException("Content did not arrive in $timeoutMillis ms")
            }
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            throw IOException("Interrupted while waiting for content", e)
        }
        return source ?: throw IOException("No content")
    }

    override fun read(): Int = awaitSource().read()

    override fun read(b: ByteArray, off: Int, len: Int): Int = awaitSource().read(b, off, len)

    override fun available(): Int = if (ready.count == 0L) source?.available() ?: 0 else 0

    override fun close() {
        synchronized(this) {
            val current = source
            if (current == null) {
                source = ByteArrayInputStream(ByteArray(0))
            }
            current
        }?.close()
        ready.countDown()
    }

    companion object {
        const val DEFAULT_TIMEOUT_MILLIS = 30_000L
    }
}
