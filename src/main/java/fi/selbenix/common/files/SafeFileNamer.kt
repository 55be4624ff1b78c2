package fi.selbenix.common.files

import fi.selbenix.common.Helpers

object SafeFileNamer {
    private val unsafe = Regex("[^A-Za-z0-9._-]+")

    /**
     * A file-name component for [url]: its readable characters (at most 64) and a hash of the
     * whole URL, so different URLs never share a name. Null for a blank URL.
     */
    @JvmStatic
    fun uniqueFileSystemSafePathComponentFromUrl(url: String): String? {
        if (url.isBlank()) return null
        val readable = url.substringAfter("://").replace(unsafe, "_").trim('_', '.').take(64)
        return readable + "-" + Helpers.sha256Hash(url).take(16)
    }
}
