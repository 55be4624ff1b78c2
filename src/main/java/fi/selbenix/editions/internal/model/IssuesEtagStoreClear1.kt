/*
 * Removes each key in the given list from a SharedPreferences editor when invoked; committing or
 * applying is left to the caller.
 */
package fi.selbenix.editions.internal.model

import android.content.SharedPreferences

internal class IssuesEtagStoreClear1(val keysToRemove: List<String>) :
    Function1<SharedPreferences.Editor, Unit> {
    override fun invoke(editor: SharedPreferences.Editor) {
        for (keyToRemove in keysToRemove) {
            editor.remove(keyToRemove)
        }
    }
}
