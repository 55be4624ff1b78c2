package fi.selbenix.booklibraryui.audiobooks

import androidx.media3.common.Format

/**
 * An offline DRM licence stored on this device: the key set id the DRM framework gave when the
 * licence was downloaded, and the stream format (with its DRM init data) read from the manifest.
 */
class LocalLicense(
    val keySetId: ByteArray,
    val format: Format?,
)
