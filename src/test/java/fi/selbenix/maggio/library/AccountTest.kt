package fi.selbenix.maggio.library

import android.widget.EditText
import fi.selbenix.host.AppHost
import fi.selbenix.host.PlayFakes
import fi.selbenix.maggio.library.login.ui.LoginActivity
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.stubs.reader.StandInReaderActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The sign-in and account jobs (L1-L6) from the app's own start against the stand-in server serving a copy of
// stubs/data, whose account service knows the accounts of accounts/users.json. One test a class.

private const val SUBSCRIBER = "reader@example.com"
private const val NORTHERN_RIVERS = "00000000-0000-4000-8000-000000000102"

private fun AppStart.got(method: String, path: String): Boolean =
    runUntil { server!!.recorded().any { it.method() == method && it.path() == path } }

/** The settings page's Sign in opens the sign-in screen. */
private fun AppStart.openSignIn(library: LibraryActivity): LoginActivity {
    assertTrue(runUntil { library.findViewById<android.view.View>(R.id.m_appbar_settings_button) != null })
    library.findViewById<android.view.View>(R.id.m_appbar_settings_button).performClick()
    tap("Sign in")
    return await<LoginActivity>()
}

/** Fills the sign-in form and taps its Sign in. */
private fun AppStart.signIn(login: LoginActivity, username: String, password: String) {
    login.findViewById<EditText>(R.id.m_email).setText(username)
    login.findViewById<EditText>(R.id.m_password).setText(password)
    tap("Sign in")
}

private fun AppStart.dialogShows(text: String): Boolean =
    runUntil { AppHost.dialog()?.let { AppHost.find(it.window!!.decorView, text) } != null }

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class SignInTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * L1: a paid book is refused while signed out; the settings page's Sign in shows the form, whose empty fields and
     * wrong password get the code's errors; the right password signs in (token and entitlements from the server) and
     * the paid book opens in the reader, its access answer accepting the issued token.
     */
    @Test
    fun signInOpensThePaidBook() {
        val library = start.openLibrary()
        start.tap("Northern Rivers")
        start.tap("Read")
        assertFalse(start.runUntil(3.0) { start.activities.any { it is StandInReaderActivity } })
        library.onBackPressed()

        val login = start.openSignIn(library)
        start.tap("Sign in")
        assertEquals("This field is required", login.findViewById<EditText>(R.id.m_email).error?.toString())

        start.signIn(login, SUBSCRIBER, "wrong-password")
        assertTrue(start.dialogShows("Incorrect password"))
        start.tap("OK")

        start.signIn(login, SUBSCRIBER, "northern-rivers")
        assertTrue(start.runUntil { login.isFinishing })
        assertTrue(start.got("POST", "/accounts/entitlements"))
        assertTrue(start.shows("Signed in as $SUBSCRIBER"))

        library.onBackPressed()
        start.tap("Northern Rivers")
        start.tap("Read")
        start.await<StandInReaderActivity>()
        val access = start.server!!.recorded().last { it.path() == "/books/access/$NORTHERN_RIVERS" }
        assertEquals("Bearer eyJhbGciOiJub25lIiwidHlwIjoiSldUIn0.eyJzdWIiOiJyZWFkZXJAZXhhbXBsZS5jb20iLCJpc3MiOiJhY2NvdW50LXNlcnZpY2UifQ.", access.header("Authorization"))
    }
}
