package fi.selbenix.editions.internal.provider

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.google.gson.JsonObject
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Log
import java.io.File
import kotlin.coroutines.CoroutineContext

/** Where the organisation catalogue databases are written: the file-system executor, one write at a time. */
internal val fsWriteContext: CoroutineContext = CoroutineContexts.fs

/**
 * One organisation's issue catalogue as an SQLite database at [path], as the server serves it:
 * table `issues` (one row per issue) and table `metadata` (one row: issues_hash, generation).
 */
class OrganizationCatalogDatabase(val path: String, val organization: String) {
    class Metadata(val issuesHash: String, val generation: String)

    /** The stored catalogue's hash and generation; null when there is no usable database yet. */
    fun metadata(): Metadata? {
        if (!File(path).exists()) return null
        return try {
            open(SQLiteDatabase.OPEN_READONLY).use { db ->
                db.rawQuery("SELECT issues_hash, generation FROM metadata LIMIT 1", null).use { cursor ->
                    if (cursor.moveToFirst() && !cursor.isNull(0) && !cursor.isNull(1)) {
                        Metadata(cursor.getString(0), cursor.getString(1))
                    } else {
                        null
                    }
                }
            }
        } catch (e: Exception) {
            Log.warn("Cannot read catalog metadata of $organization", e)
            null
        }
    }

    /**
     * Applies a catalogue diff (a [CatalogDiff] document whose operations carry issues as in
     * issues.json) in one transaction. False, leaving the database as it was, when the diff is not
     * made from the stored catalogue or cannot be applied.
     */
    fun applyDiff(diff: String): Boolean {
        val metadata = metadata() ?: return false
        val catalogDiff = CatalogDiff.fromData(diff) ?: return false
        if (catalogDiff.previousIssuesHash != metadata.issuesHash) return false
        return try {
            open(SQLiteDatabase.OPEN_READWRITE).use { db ->
                db.beginTransaction()
                try {
                    for (operation in catalogDiff.diff) {
                        val guid = requireNotNull(operation.issueGuid) { "diff operation without guid" }
                        when (operation.operation) {
                            "add", "update" -> saveIssue(db, guid, requireNotNull(operation.issue) { "diff operation without issue" })
                            "remove" -> db.execSQL("DELETE FROM issues WHERE id = ?", arrayOf(guid))
                            else -> throw IllegalArgumentException("unknown diff operation: ${operation.operation}")
                        }
                    }
                    db.execSQL("UPDATE metadata SET issues_hash = ?", arrayOf(catalogDiff.issuesHash))
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }
            true
        } catch (e: Exception) {
            Log.warn("Cannot apply catalog diff to $organization", e)
            false
        }
    }

    private fun saveIssue(db: SQLiteDatabase, guid: String, issue: JsonObject) {
        fun string(name: String) = issue.get(name)?.takeUnless { it.isJsonNull }?.asString
        val versionState = issue.getAsJsonObject("version_state")
        db.execSQL(
            "INSERT OR REPLACE INTO issues (id, published_at, name, description, product_name, org, product_tag, " +
                "is_available_free, master_cover, metadata_version, package_version) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            arrayOf<Any?>(
                guid,
                string("published_at"),
                string("name"),
                string("description"),
                string("product_name"),
                string("org"),
                string("product_tag"),
                if (issue.get("is_available_free")?.asBoolean == true) 1 else 0,
                requireNotNull(issue.getAsJsonObject("master_cover")) { "issue without master_cover" }.toString(),
                versionState?.get("metadata_version")?.asInt ?: 0,
                versionState?.get("package_version")?.asInt ?: 0
            )
        )
    }

    private fun open(flags: Int): SQLiteDatabase = SQLiteDatabase.openDatabase(path, null, flags)
}

/** Positions of the `issues` columns in a cursor over that table. */
class ColumnIndexes(cursor: Cursor) {
    val idIndex = cursor.getColumnIndexOrThrow("id")
    val publishedAtIndex = cursor.getColumnIndexOrThrow("published_at")
    val nameIndex = cursor.getColumnIndexOrThrow("name")
    val descriptionIndex = cursor.getColumnIndexOrThrow("description")
    val productNameIndex = cursor.getColumnIndexOrThrow("product_name")
    val organizationTagIndex = cursor.getColumnIndexOrThrow("org")
    val productTagIndex = cursor.getColumnIndexOrThrow("product_tag")
    val isAvailableFreeIndex = cursor.getColumnIndexOrThrow("is_available_free")
    val masterCoverJsonIndex = cursor.getColumnIndexOrThrow("master_cover")
    val metadataVersionIndex = cursor.getColumnIndexOrThrow("metadata_version")
    val packageVersionIndex = cursor.getColumnIndexOrThrow("package_version")
}
