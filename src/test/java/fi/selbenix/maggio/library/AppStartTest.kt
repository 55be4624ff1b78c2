package fi.selbenix.maggio.library

import android.content.Intent
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import fi.selbenix.common.analytics.Event
import fi.selbenix.host.PlayFakes
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LaunchActivity
import fi.selbenix.maggio.library.ui.LibraryActivity
import com.jakewharton.processphoenix.ProcessPhoenix
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

// The start's jobs from the app's own start (LibraryApplication, then the launcher activity) against the
// stand-in server serving stubs/data. One test a class: surefire runs each class in its own JVM, as the
// app's process-wide state (Provider) wants.

@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class LaunchTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** The launch screen opens the library, whose bar holds the config's tab groups; a tap switches the page. */
    @Test
    fun launchOpensTheLibraryWithTheConfiguredTabsAndSwitchesThem() {
        start.startServer()
        start.launch()
        val library = start.await<LibraryActivity>()
        val bar = library.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar)
        assertEquals(listOf("Books", "Listen", "News", "Local", "Saved"), (0 until bar.menu.size()).map { bar.menu.getItem(it).title.toString() })
        assertTrue(start.runUntil { page(library, "books") })

        bar.selectedItemId = 1
        assertTrue(start.runUntil { page(library, "listen") })
        assertFalse(page(library, "books"))
    }

    private fun page(activity: FragmentActivity, group: String): Boolean =
        activity.supportFragmentManager.findFragmentByTag("library-tab-$group")?.let { it.isAdded && !it.isHidden } == true
}

@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class SettingsTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * The top bar's settings button opens the settings page with the config's extra groups, signed-out only ones
     * hidden; back from it shows the page under it with its top bar.
     */
    @Test
    fun settingsButtonOpensSettingsWithTheConfiguredGroups() {
        start.startServer()
        start.launch()
        val library = start.await<LibraryActivity>()
        var settings: View? = null
        assertTrue(start.runUntil { library.findViewById<View>(R.id.m_appbar_settings_button)?.also { settings = it } != null })
        settings!!.performClick()
        assertTrue(start.runUntil { "Terms of use" in start.texts(library) })
        val texts = start.texts(library)
        assertTrue(texts.containsAll(listOf("About", "Terms of use", "Help")))
        assertFalse("Manage subscription" in texts)

        start.viewWithText(library, "Terms of use").performClick()
        val opened = shadowOf(start.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(start.server!!.baseUrl() + "/pages/terms.html", opened.dataString)
        library.onBackPressed()
        assertTrue(start.runUntil { settings!!.isShown && "Terms of use" !in start.texts(library) })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class InAppUpdateTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** With a stale version in the Play fake, the library asks for the update (flexible flow). */
    @Test
    fun staleVersionGetsTheUpdatePrompt() {
        PlayFakes.appUpdateManager = FakeAppUpdateManager(start.app).apply {
            setUpdateAvailable(2)
            setClientVersionStalenessDays(3)
        }
        start.startServer()
        start.launch()
        start.await<LibraryActivity>()
        assertTrue(start.runUntil { PlayFakes.appUpdateManager.isConfirmationDialogVisible })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class AnalyticsTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** The app's events reach the config's HTTP analytics endpoint. */
    @Test
    fun analyticsEventsGoToTheConfiguredEndpoint() {
        start.startServer()
        start.launch()
        start.await<LibraryActivity>()
        assertTrue(start.runUntil { start.server!!.recorded().any { it.method() == "POST" && it.path() == "/analytics/events" } })
    }

    /**
     * The config's external logger (parsely) is made for the library activity and gets the app's events. Its own
     * sandbox (another instrumented package), as a new process: the app's state is process-wide.
     */
    @Test
    @Config(instrumentedPackages = ["fi.selbenix.external"])
    fun configuredExternalLoggerGetsTheEvents() {
        start.startServer()
        start.launch()
        start.await<LibraryActivity>()
        LibraryAnalytics.write(Event.create("Did open analytics test"))
        assertTrue(ShadowLog.getLogsForTag("ParselyEventLogger").any { it.msg.endsWith("Did open analytics test") })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class ConsentTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** The config's privacy policy shows over the library at launch until the user accepts it. */
    @Test
    fun privacyPolicyShowsUntilAccepted() {
        start.startServer()
        start.launch()
        val library = start.await<LibraryActivity>()
        val accept = start.app.getString(R.string.m_privacy_policy_accept)
        assertTrue(start.runUntil { accept in start.texts(library) })
        start.viewWithText(library, accept).performClick()
        assertTrue(start.runUntil { accept !in start.texts(library) })
    }
}

@RunWith(RobolectricTestRunner::class)
class RestartTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** A new forced-restart id in the config restarts the app (through ProcessPhoenix) when it comes back to the foreground. */
    @Test
    fun newRestartIdRestartsTheAppOnForeground() {
        start.startServer()
        start.launch()
        start.await<LibraryActivity>()
        val config = File(start.data, "appconfig/index.json")
        config.writeText(config.readText().replaceFirst("{", "{\n  \"force_foreground_restart_id\": \"2\","))

        // The finished launch screen goes as Android would take it; then the library goes to the background.
        start.controllers.first().pause().stop().destroy()
        val library = start.controllers.last()
        library.pause().stop()
        assertTrue(start.runUntil { !ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) })
        library.start().resume()
        assertTrue(start.runUntil { start.otherIntents.any { it.component?.className == ProcessPhoenix::class.java.name } })
        val restart = start.otherIntents.first { it.component?.className == ProcessPhoenix::class.java.name }
        val relaunch = restart.getParcelableArrayListExtra("phoenix_restart_intents", Intent::class.java)!!.single()
        assertEquals(LaunchActivity::class.java.name, relaunch.component?.className)
    }
}
