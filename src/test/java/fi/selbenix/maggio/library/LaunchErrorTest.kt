package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.ui.LibraryActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Failure path: without the server the launch error shows; once the server is back the retry opens the library. */
@RunWith(RobolectricTestRunner::class)
class LaunchErrorTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    @Test
    fun launchErrorShowsUntilTheServerIsBack() {
        val launch = start.launch()
        assertTrue(start.runUntil { start.texts(launch).any { it.startsWith("The app could not be started") } })
        start.startServer()
        start.await<LibraryActivity>()
    }
}
