package fi.selbenix.common.files

import java.io.File

/** A path inside a root directory, stored without the root so it survives a move of the root. */
class RelativePath internal constructor(private val root: File, val relativePath: String) {
    fun absolutePath(): String = File(root, relativePath).absolutePath

    /** The form that is persisted; [RelativePathFactory.relativePath] reads it back. */
    fun dictionaryRepresentation(): HashMap<String, String> = hashMapOf(RELATIVE_PATH_KEY to relativePath)

    internal companion object {
        const val RELATIVE_PATH_KEY = "relativePath"
    }
}
