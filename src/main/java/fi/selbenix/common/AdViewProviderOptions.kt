package fi.selbenix.common

/** Options for building an ad view: [shareLinkUrl] is the link of the content the ad is shown in. */
data class AdViewProviderOptions(val shareLinkUrl: String?)
