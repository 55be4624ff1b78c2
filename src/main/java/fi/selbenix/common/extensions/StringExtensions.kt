package fi.selbenix.common.extensions

import android.net.Uri
import java.net.URL

/** This string, or null when it is null, empty or only whitespace. */
fun String?.ifNotNullOrBlank(): String? = if (isNullOrBlank()) null else this

/** The first [length] characters (the whole string when it is shorter). */
fun String.prefix(length: Int): String = take(length)

fun URL.toAndroidUri(): Uri = Uri.parse(toString())
