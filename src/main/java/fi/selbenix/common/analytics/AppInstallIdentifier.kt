package fi.selbenix.common.analytics

import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.UUID

/**
 * An identifier of this installation of the app: a random UUID made on first use and kept in
 * [preferences], so it lasts until the app's data is cleared.
 */
class AppInstallIdentifier(private val preferences: SharedPreferences) {
    val identifier: String
        get() = synchronized(this) {
            preferences.getString(KEY, null)
                ?: UUID.randomUUID().toString().also { preferences.edit { putString(KEY, it) } }
        }

    override fun toString(): String = identifier

    private companion object {
        const val KEY = "app_install_identifier"
    }
}
