package fi.selbenix.common.extensions

import android.content.SharedPreferences

/** Edits and writes synchronously; returns whether the write succeeded. */
fun SharedPreferences.editAndCommit(block: SharedPreferences.Editor.() -> Unit): Boolean =
    edit().apply(block).commit()
