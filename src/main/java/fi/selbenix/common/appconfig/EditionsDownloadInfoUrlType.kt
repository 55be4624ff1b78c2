package fi.selbenix.common.appconfig

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How an issue's download info is requested from the configured download-info URL. */
@Serializable
enum class EditionsDownloadInfoUrlType {
    /** The distribution service: a form-encoded POST carrying the issue guid and credential. */
    @SerialName("dist")
    @SerializedName("dist")
    DIST,

    /** The Editions service: a GET of `<url>/<guid>.json` with a bearer token. */
    @SerialName("editions")
    @SerializedName("editions")
    EDITIONS,
}
