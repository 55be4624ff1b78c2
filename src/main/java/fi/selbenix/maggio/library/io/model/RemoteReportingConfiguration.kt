package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName

/** One entry of the config's `remote_reporting` list: a reporting service and its settings. */
data class RemoteReportingConfiguration(
    @SerializedName("type") val type: String?,
    @SerializedName("enabled") val enabled: Boolean?,
    @SerializedName("sample_rate") val sampleRate: Double?,
)
