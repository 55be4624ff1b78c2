package fi.selbenix.maggio.library.assetpacks

import android.graphics.Typeface
import fi.selbenix.common.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** Typefaces already read from font files, by the file's path. */
private val loadedTypefaces = ConcurrentHashMap<String, Typeface>()

/** Where a font named in the config may be in the asset pack, in the order they are tried. */
private fun fontPaths(name: String): List<String> =
    listOf(name, "fonts/$name", "$name.ttf", "$name.otf", "fonts/$name.ttf", "fonts/$name.otf")

/**
 * The typeface a config names: the asset pack's font file of that name (as is, or with .ttf/.otf,
 * at the pack's root or in its fonts folder), else the system font family of that name. Null for
 * a null or blank name, which leaves a view's default typeface.
 */
fun typeface(name: String?): Typeface? {
    if (name.isNullOrBlank()) return null
    val file = AssetPackHolder.assetPack?.let { pack -> fontPaths(name).firstNotNullOfOrNull { pack.getFile(it) } }
    if (file != null) {
        fontFromFile(file)?.let { return it }
    }
    return Typeface.create(name, Typeface.NORMAL)
}

/** [typeface] of this font name. */
@JvmName("typefaceOfName")
fun String.typeface(): Typeface? = typeface(this)

private fun fontFromFile(file: File): Typeface? {
    loadedTypefaces[file.absolutePath]?.let { return it }
    return try {
        Typeface.createFromFile(file).also { loadedTypefaces[file.absolutePath] = it }
    } catch (e: RuntimeException) {
        Log.warn("Could not read the font ${file.name}: $e")
        null
    }
}
