package fi.selbenix.common.appconfig

import android.content.Context
import android.net.Uri
import androidx.core.content.pm.PackageInfoCompat
import fi.selbenix.common.utils.AndroidVersionUtils
import java.net.URL

/**
 * The app config request of the distribution service:
 * `<endpoint>/?bundle_identifier=&client_version=&build_version=&device_type=`.
 */
object UrlProvider {
    /**
     * The string resource (in the app's package) that names the distribution service endpoint.
     * It is looked up by name, so the host sets it with its own resources.
     */
    const val ENDPOINT_RESOURCE_NAME: String = "m_distribution_service_endpoint"

    /**
     * The app config URL for [applicationIdentifier], with this build's version name, version
     * code and device type (phone or tablet). Throws IllegalStateException when the endpoint
     * resource is not set.
     */
    fun appConfigUrl(context: Context, applicationIdentifier: String): URL {
        val resourceId = context.resources.getIdentifier(ENDPOINT_RESOURCE_NAME, "string", context.packageName)
        check(resourceId != 0) { "The string resource $ENDPOINT_RESOURCE_NAME is not set" }
        val endpoint = context.getString(resourceId)
        val packageInfo = AndroidVersionUtils.packageInfo(context)
        val isTablet = context.resources.configuration.smallestScreenWidthDp >= 600
        val url = Uri.parse(endpoint).buildUpon()
            .appendQueryParameter("bundle_identifier", applicationIdentifier)
            .appendQueryParameter("client_version", packageInfo.versionName ?: "")
            .appendQueryParameter("build_version", PackageInfoCompat.getLongVersionCode(packageInfo).toString())
            .appendQueryParameter("device_type", if (isTablet) "tablet" else "phone")
            .build()
        return URL(url.toString())
    }
}
