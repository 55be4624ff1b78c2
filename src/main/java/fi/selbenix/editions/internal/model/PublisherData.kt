/*
 * Gson model for a publisher's display name, which may be null.
 */
package fi.selbenix.editions.internal.model

import com.google.gson.annotations.SerializedName

data class PublisherData(@SerializedName("PublisherDisplayName") val publisherDisplayName: String?)
