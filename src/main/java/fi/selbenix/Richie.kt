package fi.selbenix

import android.app.Application
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.maggio.library.LibraryDeployment

/**
 * The Richie platform's process-wide start: remembers the app (its package name is the app id the
 * services know it by) and the storage its content lives on.
 */
object Richie {
    lateinit var appId: String
        private set

    lateinit var application: Application
        private set

    lateinit var storageLocation: StorageOption
        private set

    val isStarted: Boolean
        get() = this::application.isInitialized

    @JvmStatic
    fun start(appId: String, application: Application, storageLocation: StorageOption) {
        this.appId = appId
        this.application = application
        this.storageLocation = storageLocation
        LibraryDeployment.configure(application)
        Log.debug { "Richie started for $appId on $storageLocation storage" }
    }
}
