/*
 * Keeps one issues hash string per feed id in SharedPreferences, under a fixed key prefix followed
 * by the id, and can remove all such entries by that prefix.
 */
package fi.selbenix.editions.internal.model

import android.annotation.SuppressLint
import android.content.SharedPreferences

import fi.selbenix.common.extensions.editAndCommit

class IssuesHashStore(private val sharedPreferences: SharedPreferences) {

    @SuppressLint("ApplySharedPref")
    fun clear() {
        // Matching keys are collected from a snapshot before editing, so every feed's stored hash
        // is removed in one edit.
        val keysToRemove = sharedPreferences.all.keys.filter {
            it.startsWith("fi.selbenix.maggio.library.UserProfile.KEY_ISSUES_HASH")
        }
        // Committed synchronously, unlike the saves below, which use apply.
        sharedPreferences.editAndCommit {
            for (issuesHashKey in keysToRemove) {
                remove(issuesHashKey)
            }
        }
    }

    fun issuesHashForFeedId(id: String): String? {
        return sharedPreferences.getString("fi.selbenix.maggio.library.UserProfile.KEY_ISSUES_HASH$id", null)
    }

    fun saveIssuesHashForFeedId(id: String, issuesHash: String?) {
        // A null hash deletes the entry instead of storing null, so a later lookup returns null
        // either way.
        if (issuesHash == null) {
            sharedPreferences.edit()
                .remove("fi.selbenix.maggio.library.UserProfile.KEY_ISSUES_HASH$id")
                .apply()
        } else {
            sharedPreferences.edit()
                .putString(
                    "fi.selbenix.maggio.library.UserProfile.KEY_ISSUES_HASH$id",
                    issuesHash,
                )
                .apply()
        }
    }

}
