package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.io.model.AppConfig

/** The config a foreground sync ended with: newly downloaded, or the stored one reused. */
sealed class AppConfigResult(val appConfig: AppConfig) {
    class Updated(appConfig: AppConfig) : AppConfigResult(appConfig)

    class NotUpdated(appConfig: AppConfig) : AppConfigResult(appConfig)
}
