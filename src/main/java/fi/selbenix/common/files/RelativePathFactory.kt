/*
 * Canonicalizes the root once and each input path, so dot segments and symlinks are resolved
 * before the containment check; the dictionary form reruns that check on the root plus the stored
 * path.
 */
package fi.selbenix.common.files

import java.io.File

/** Makes [RelativePath]s under [rootPath]; paths outside the root are refused (null). */
class RelativePathFactory(rootPath: String) {
    private val root = File(rootPath).canonicalFile

    fun relativePath(path: String): RelativePath? {
        val file = File(path).canonicalFile
        if (!file.startsWith(root)) return null
        return RelativePath(root, file.toRelativeString(root))
    }

    fun relativePath(dictionary: Map<String, String>): RelativePath? {
        val relative = dictionary[RelativePath.RELATIVE_PATH_KEY] ?: return null
        return relativePath(File(root, relative).path)
    }
}
