/*
 * Runs a one-time reset of cached issue data: it deletes the issues JSON file and clears the
 * stored etag. It then records a flag in legacy shared preferences, so every later call returns
 * immediately.
 */
package fi.selbenix.maggio.library

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.model.IssuesEtagStore
import java.io.File

class VersionChecks(private val context: Context, private val issuesEtagStore: IssuesEtagStore, private val issuesJsonFile: File) {

    private val preferences: SharedPreferences = AndroidVersionUtils.legacyPreferences(context)

    fun performClearEtagAndIssuesJsonFor201911039() {
        if (didClearEtagAndIssuesJsonFor201911039()) return

        // The flag is set only after both the file delete and the etag clear, and apply() writes
        // it to disk asynchronously.
        issuesJsonFile.delete()
        issuesEtagStore.setEtag(null)

        setDidClearEtagAndIssuesJsonFor201911039()
    }

    private fun didClearEtagAndIssuesJsonFor201911039() = preferences.getBoolean("did_clear_etag_and_issues_json_for_201911039", false)

    private fun setDidClearEtagAndIssuesJsonFor201911039() = preferences.edit().putBoolean("did_clear_etag_and_issues_json_for_201911039", true).apply()

    companion object {
        @JvmStatic
        fun create(context: Context, issuesEtagStore: IssuesEtagStore, issuesJsonFile: File) = VersionChecks(context, issuesEtagStore, issuesJsonFile)
    }
}
