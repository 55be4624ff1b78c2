package fi.selbenix.editions.internal.model

import android.annotation.SuppressLint
import android.content.SharedPreferences
import fi.selbenix.common.extensions.editAndCommit

/**
 * Stores the ETag of issues.json and, for multi-organisation catalogues, the ETag of each feed.
 * A null ETag removes the stored one.
 */
class IssuesEtagStore(private val sharedPreferences: SharedPreferences) {

    /** The ETag of the issues.json the catalogue was last built from. */
    var etag: String?
        @JvmName("etagValue") get() = sharedPreferences.getString(KEY_ISSUES_ETAG, null)
        @JvmName("etagValue") set(value) = save(KEY_ISSUES_ETAG, value)

    fun getEtag(): String? = etag

    fun setEtag(etag: String?) {
        this.etag = etag
    }

    fun etagForFeedId(id: String): String? = sharedPreferences.getString(KEY_ISSUES_ETAG + id, null)

    fun saveEtagForFeedId(id: String, etag: String?) = save(KEY_ISSUES_ETAG + id, etag)

    /** Removes the issues.json ETag and every feed's ETag, synchronously. */
    @SuppressLint("ApplySharedPref")
    fun clear() {
        val keysToRemove = sharedPreferences.all.keys.filter { it.startsWith(KEY_ISSUES_ETAG) }
        sharedPreferences.editAndCommit(IssuesEtagStoreClear1(keysToRemove))
    }

    private fun save(key: String, value: String?) {
        if (value == null) {
            sharedPreferences.edit().remove(key).apply()
        } else {
            sharedPreferences.edit().putString(key, value).apply()
        }
    }

    private companion object {
        const val KEY_ISSUES_ETAG = "fi.selbenix.maggio.library.UserProfile.KEY_ISSUES_ETAG"
    }
}
