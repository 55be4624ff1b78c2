/*
 * Moves data out of an EncryptedSharedPreferences file into a plain private SharedPreferences file
 * named with a "_v2" suffix, and returns the plain file. A flag stored in the plain file marks the
 * move as done, so later calls skip it. If opening the encrypted file fails, nothing is copied and
 * no flag is set, so the next call tries again.
 */
package fi.selbenix.common.utils

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import fi.selbenix.common.Log

private const val KEY_ENCRYPTED_PREFS_MIGRATED: String = "encrypted_prefs_migrated"

/**
 * This function abstracts migration away from [androidx.security.crypto.EncryptedSharedPreferences] into a single
 * function that handles both migration (if previous data exists) and returns valid plain vanilla
 * [android.content.SharedPreferences].
 */
public fun getOrMigratePreferences(context: Context, filename: String): SharedPreferences {
    // The encrypted file under the bare filename is left in place; only the copy is written here.
    val prefs = context.getSharedPreferences(filename + "_v2", Context.MODE_PRIVATE)

    if (prefs.getBoolean(KEY_ENCRYPTED_PREFS_MIGRATED, false)) {
        // Encrypted preferences has already been migrated.
    } else {
        // Migrate from Encrypted Shared Preferences to v2 Shared Preferences.
        val encryptedPrefs: EncryptedSharedPreferences? = try {
            val key: MasterKey = MasterKey.Builder(context).apply { setKeyScheme(MasterKey.KeyScheme.AES256_GCM) }.build()
            EncryptedSharedPreferences.create(context,
                    filename, key, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM) as? EncryptedSharedPreferences

        } catch(throwable: Throwable) {
            Log.warn(throwable)
            null
        }


        if (encryptedPrefs != null) {
            // Migrate preferences if possible.
            val editor = prefs.edit()
            Log.debug { "Migrating encrypted preferences" }
            // Values of any other type are skipped without a warning.
            encryptedPrefs.all.forEach { (key, value) ->
                when (value) {
                    is Boolean -> editor.putBoolean(key, value)
                    is String -> editor.putString(key, value)
                    is Int -> editor.putInt(key, value)
                    is Long -> editor.putLong(key, value)
                    is Float -> editor.putFloat(key, value)
                    is Set<*> -> {
                        // Set elements that are not strings are dropped, but null elements pass
                        // the filter.
                        val strings = value.filterIsInstance<String?>().toSet()
                        editor.putStringSet(key, strings)
                    }
                }
            }

            // The flag goes through the same editor, so it lands in the same apply as the copied
            // values.
            editor.putBoolean(KEY_ENCRYPTED_PREFS_MIGRATED, true)
            Log.debug { "Migrated ${encryptedPrefs.all.size} key/value pairs" }
            editor.apply()
        }
    }

    return prefs
}
