package fi.selbenix.common

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import fi.selbenix.common.utils.AndroidVersionUtils

object UserAgent {
    /** "<package>/<version> (Android <release>; <model>)", or null when the package cannot be read. */
    @JvmStatic
    fun getUserAgent(context: Context): String? = try {
        val versionName = AndroidVersionUtils.packageInfo(context).versionName ?: "unknown"
        "${context.packageName}/$versionName (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    } catch (e: PackageManager.NameNotFoundException) {
        Log.warn(e)
        null
    }
}
