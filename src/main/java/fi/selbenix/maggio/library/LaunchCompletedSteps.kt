package fi.selbenix.maggio.library

/** The launch steps reported to the launch log, by the name they are logged under. */
enum class LaunchCompletedSteps(val value: String) {
    SYNC_APP_CONFIG("sync_app_config"),
}
