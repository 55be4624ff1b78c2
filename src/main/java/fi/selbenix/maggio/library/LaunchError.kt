package fi.selbenix.maggio.library

/** Why the launch could not go on; [code] is the short code the launch screen shows. */
enum class LaunchError(val code: String) {
    /** The app config could not be downloaded and none is stored. */
    APP_CONFIG("APP_CONFIG"),

    /** The distribution service answered 404 for this app's config. */
    APP_CONFIG_404("APP_CONFIG_404"),
}
