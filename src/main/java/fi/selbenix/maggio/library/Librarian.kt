/*
 * setUpCrashReportSystem installs the uncaught-exception handler and the RichieErrorReporting
 * hooks once per process. setRemoteReportingConfig can run at any time and replaces the list that
 * reportError reads. The uncaught-exception handler logs directly, while every hook except
 * addBreadcrumb ends in reportError.
 */
package fi.selbenix.maggio.library

import android.app.Application
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.utils.ErrorReporting
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.io.model.RemoteReportingConfiguration

/**
 * Crash and error reporting: uncaught exceptions and reported errors are written to the Android
 * log (with the storage in use), then the previous uncaught-exception handler runs. The config's
 * remote reporting entries are kept and logged with each report; no remote service is linked.
 */
object Librarian {
    @Volatile
    private var storageLocation: StorageOption? = null

    @Volatile
    private var remoteReportingConfig: List<RemoteReportingConfiguration> = emptyList()

    private var installed = false

    @JvmStatic
    fun setUpCrashReportSystem(application: Application, storageLocation: StorageOption) {
        // Assigned before the installed check, so a later call still changes the storage that
        // crash logs show, even though it installs nothing.
        this.storageLocation = storageLocation
        // Check-and-set under the lock ensures that two concurrent or repeated calls install the
        // handler and hooks only once.
        synchronized(this) {
            if (installed) return
            installed = true
        }
        // Captured before replacing it, so after logging, the crash still goes on to the earlier
        // handler, such as the platform's default one.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.error("Uncaught exception in ${thread.name} (${application.packageName}, storage ${this.storageLocation})", throwable)
            previousHandler?.uncaughtException(thread, throwable)
        }
        RichieErrorReporting.configure(object : ErrorReporting {
            override fun sendErrorReport(throwable: Throwable) = reportError(throwable.toString(), throwable)

            // The throwable's own message is not in the text here; the log call prints it from the
            // throwable, e.g. "sync: 42".
            override fun sendErrorReport(throwable: Throwable, context: String?, data: Any?) =
                reportError("$context: $data", throwable)

            override fun sendErrorReport(message: String) = reportError(message, null)

            override fun sendErrorReport(message: String, context: String?, data: Any?) =
                reportError("$message ($context: $data)", null)

            override fun addBreadcrumb(message: String) = Log.info("Breadcrumb: $message")
        })
    }

    @JvmStatic
    fun setRemoteReportingConfig(config: List<RemoteReportingConfiguration>) {
        remoteReportingConfig = config
    }

    @JvmStatic
    fun reportError(message: String, throwable: Throwable?) {
        // An entry with enabled null counts as enabled, and one without a type is dropped:
        // [a/null, b/false, null/true] gives [a].
        val services = remoteReportingConfig.filter { it.enabled != false }.mapNotNull { it.type }
        Log.error("Error report: $message (storage $storageLocation, reporting $services)", throwable)
    }
}
