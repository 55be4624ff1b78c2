package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When to prompt for a Play in-app update: thresholds are days since the installed version went
 * stale (Play's clientVersionStalenessDays).
 */
@Serializable
data class InAppUpdateConfig(
    @SerialName("enabled")
    @SerializedName("enabled")
    val isEnabled: Boolean,
    @SerialName("flexible_update_threshold")
    @SerializedName("flexible_update_threshold")
    val flexibleUpdateThreshold: Int,
    @SerialName("immediate_update_threshold")
    @SerializedName("immediate_update_threshold")
    val immediateUpdateThreshold: Int,
)
