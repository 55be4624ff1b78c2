package fi.selbenix.common.analytics

import android.os.Build
import java.util.Locale
import java.util.TimeZone

/**
 * The platform and device values (OS version, device model, locale, time zone); [with] adds the
 * app's identifiers to them.
 */
object ExternalValueProviderImpl : ExternalValueProvider {
    override fun externalValues(): Map<String, Any> = deviceValues()

    /** A provider of the device values plus the identifiers in [values]. */
    fun with(values: ExternalValueProvider.Values): ExternalValueProvider =
        object : ExternalValueProvider {
            override fun externalValues(): Map<String, Any> =
                deviceValues() + buildMap {
                    values.appSetIdentifier?.let { put("AppSetId", it) }
                    values.advertisingIdentifier()?.let { put("AdvertisingId", it) }
                    values.pushInstanceToken?.let { put("PushInstanceToken", it) }
                    put("AppInstallId", values.appInstallIdentifier.identifier)
                }
        }

    private fun deviceValues(): Map<String, Any> = buildMap {
        put("Platform", "android")
        put("OSVersion", Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString())
        Build.MANUFACTURER?.let { put("DeviceManufacturer", it) }
        Build.MODEL?.let { put("DeviceModel", it) }
        put("Locale", Locale.getDefault().toLanguageTag())
        put("TimeZone", TimeZone.getDefault().id)
    }
}
