/*
 * Builds the application-wide services once, in the constructor, by configuring a series of global
 * holders in a fixed order. The user profile is created first because nearly every later step and
 * lambda reads it. The issue catalog, built from the on-disk editions provider and the issues
 * loader, is then handed to the library sync. The app config updater's callback triggers that
 * sync. Crash reporting, native libraries, logging and locale are set up last, and later callers
 * reach these services through the holders or the two public properties.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.Assertions
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.KovenantInitializer
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import fi.selbenix.editions.internal.service.LibrarySyncHolder
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.io.AppConfigUpdate
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.NotificationsManagerHolder
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.service.AppConfigUpdaterHolder
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle
import java.util.Locale

class AppSetup(application: Application) {

    val userProfile: UserProfile

    private val application: Application
    val notificationsManager: NotificationsManager

    init {
        this.application = application

        // checkNotNull throws IllegalStateException with this message when the profile cannot be
        // created, so construction of AppSetup fails outright.
        userProfile = checkNotNull(UserProfile.newInstance(application)) { "could not create user profile" }

        KovenantInitializer.configureKovenant()
        DebugMode.setDebugModeIfNeeded(application, AndroidVersionUtils.legacyPreferences(application))

        val storageOption = userProfile.storageLocation()
        val issuesFile = DataStorage.issuesJsonFile(application, storageOption)
        // With no resolvable issues file, the one-time clear is skipped without setting its done
        // flag, so it is tried again on a later start.
        if (issuesFile != null) {
            VersionChecks.create(application,
                    userProfile.issuesEtagStore,
                    issuesFile
            ).performClearEtagAndIssuesJsonFor201911039()
        }

        PushNotificationConfigProviderHolder.setPushNotificationConfigProvider(PushNotificationConfigProvider(userProfile))
        NotificationsManagerHolder.configure(application, application, userProfile)
        notificationsManager = NotificationsManagerHolder.getNotificationsManager()

        // Reads the storage location on every call rather than reusing storageOption above, so the
        // loaders and the sync follow a location change made after startup.
        val storageOptionProvider: () -> StorageOption = {
            userProfile.storageLocation()
        }
        val editionsProvider = OnDiskEditionsProvider(this.application, UiThreadExecutor, ExecutorPool.getFsExecutor(), storageOptionProvider)
        val issuesLoader = AllIssuesLoader(this.application,
                UiThreadExecutor, ExecutorPool.getFsExecutor(),
                storageOptionProvider,
                clearETagCallback = { userProfile.issuesEtagStore.setEtag(null) })
        val issueCatalog = IssueCatalogHolder.configure(issuesLoader, editionsProvider)

        val syncBroadcaster = SyncBroadcaster(LocalBroadcastManager.getInstance(application))
        // Does nothing unless the issues JSON file was actually rewritten. It then emits one
        // analytics event per product tag in the catalog, using the file's current size (0 when no
        // file path resolves) and the string "null" as IssueGuid for a tag with no latest issue.
        val latestIssuesAnalyticsReporter: (issuesJsonEtag: String, jsonFileUpdated: Boolean) -> Unit =
            reporter@{ issuesJsonEtag, jsonFileUpdated ->
                if (!jsonFileUpdated) return@reporter

                val issuesFile = DataStorage.issuesJsonFile(this.application, userProfile.storageLocation())
                val numBytes = issuesFile?.length() ?: 0L
                issueCatalog.allProductTags().forEach { productTag ->
                    val latestIssue = issueCatalog.latestIssueForProductTag(productTag)
                    val analyticsEvent = Event.create("Did update latest available issue")
                            .withAttribute("IssueGuid", latestIssue?.uuid.toString())
                            .withAttribute("ProductTag", productTag)
                            .withAttribute("IssuesJsonEtag", issuesJsonEtag)
                            .withAttribute("IssuesJsonByteSize", numBytes)
                    LibraryAnalytics.write(analyticsEvent)
                }
            }
        // Sync treats Maggio as disabled while no app config is loaded, and each time it calls the
        // provider lambda it gets a fresh result from editionsListProvider, so a config that
        // arrives later is picked up.
        LibrarySyncHolder.configure(this.application, issueCatalog,
                syncBroadcaster, { userProfile.appConfig?.isMaggioEnabled ?: false },
                { userProfile.hasAppConfig() },
                userProfile.issuesEtagStore, storageOptionProvider,
                { errorString, throwable -> Librarian.reportError(errorString, throwable) },
                latestIssuesAnalyticsReporter,
                ExecutorPool.getFsExecutor(),
                provider = { editionsListProvider() })

        // The sync callback looks up LibrarySyncHolder.librarySync() only when invoked, which
        // relies on LibrarySyncHolder having been configured in the step above.
        AppConfigUpdaterHolder.configure(this.application, this.application.packageName,
                userProfile, { LibrarySyncHolder.librarySync().syncIssues() },
                syncBroadcaster, AppConfigUpdate)

        setUpCrashReporting()

        IssueRenderingLifecycle.loadNativeLibraries()
        // Log verbosity is read from an integer resource rather than fixed in code.
        Log.level = application.resources.getInteger(R.integer.m_richie_log_level)

        LibraryDeployment.setAssertDebugMode()

        // The locale passed here may be null, and getPreferredLocale has already changed the JVM
        // default locale by the time this runs.
        LocaleContextHolder.configure(application, getPreferredLocale())
    }

    /**
     * Returns null unless the app config supplies both an issue list URL template and an orgs
     * list. For example, a config with a template but null editionsOrgs yields null, and the sync
     * then gets no provider.
     */
    private fun editionsListProvider(): EditionsListProvider? {
        val editionsProductList = userProfile.appConfig?.editionsIssueListUrlTemplate ?: return null
        val accountOrgs: List<String> = userProfile.appConfig?.editionsOrgs?.toList() ?: return null

        return EditionsListProvider(context = application, issuesListTemplate = editionsProductList, orgsList = accountOrgs, networking = AppdataNetworkingHolder.INSTANCE.appdataNetworking,
                issuesEtagStore = userProfile.issuesEtagStore, issuesHashStore = userProfile.issuesHashStore, executor = ExecutorPool.getFsExecutor(), storageLocationProvider = { userProfile.storageLocation() })
    }

    /** Returns the configured preferred locale after making it the default, or null if none is accepted. */
    private fun getPreferredLocale(): Locale? {
        val currentLocale: String = application.getString(R.string.m_config_preferred_locale)
        if (TextUtils.isEmpty(currentLocale)) {
            Log.debug("No preferred locale found, skipping override.")
            return null
        }

        // The configured locale must appear verbatim in the accepted list, because the comparison
        // is exact and case-sensitive, so "FI" does not match "fi".
        val acceptedLocales = application.resources.getStringArray(R.array.m_config_accepted_locales)
        if (!acceptedLocales.contains(currentLocale)) {
            Log.warn("Locale '$currentLocale' not found in accepted locales, skipping override.")
            return null
        }

        Log.debug("Setting locale: $currentLocale")
        // The whole string is used as the language argument, so a value such as "fi" gives a
        // locale with no country part.
        val locale = Locale(currentLocale)
        Locale.setDefault(locale)
        return locale
    }

    private fun setUpCrashReporting() {
        Librarian.setUpCrashReportSystem(application)

        // Every failed assertion is reported to Librarian under the fixed message "Assertion
        // failure".
        Assertions.setAssertionCallback(object : Assertions.AssertionCallback {
            override fun onAssertionFailure(error: AssertionError) {
                Librarian.reportError("Assertion failure", null)
            }
        })
    }
}
