package fi.selbenix.editions

import fi.selbenix.common.interfaces.Cancelable
import java.io.File
import java.util.UUID

/** Looks up an edition of the catalogue by its id; [edition]'s callback gets null when there is none. */
fun interface EditionProvider {
    fun edition(id: UUID, callback: (Edition?) -> Unit)
}

/** An edition whose issue is on this device, in [folder]. */
data class DownloadedEdition(val edition: Edition, val folder: File)

/** The editions whose issues are on this device. */
fun interface DownloadedEditionsProvider {
    fun downloadedEditions(): List<DownloadedEdition>
}

/** Downloads the issues of editions for reading. */
interface EditionPresenter {
    /** Told of one issue download on the main thread. */
    interface DownloadListener {
        fun onProgress(edition: Edition, downloadedBytes: Long, expectedTotalBytes: Long)

        fun onCompleted(edition: Edition)

        fun onFailed(edition: Edition, error: Throwable?)

        fun onCancelled(edition: Edition)
    }

    /** Starts downloading the issue of [edition]; null when it cannot be started (e.g. it is on the device). */
    fun downloadEdition(edition: Edition, listener: DownloadListener): Cancelable?
}
