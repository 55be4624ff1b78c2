package fi.selbenix.maggio.library

import android.widget.EditText
import fi.selbenix.host.AppHost
import fi.selbenix.host.PlayFakes
import fi.selbenix.maggio.library.login.ui.LoginActivity
import fi.selbenix.maggio.library.login.ui.WebViewActivity
import fi.selbenix.maggio.library.preview.ui.AccountPickerActivity
import fi.selbenix.maggio.library.preview.ui.AuthorLoginActivity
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

// The sign-in and account jobs from the app's own start against the stand-in server serving a copy of
// stubs/data, whose account service knows the accounts of accounts/users.json. One test a class.

private const val SUBSCRIBER = "reader@example.com"
private const val NORTHERN_RIVERS = "00000000-0000-4000-8000-000000000102"
private const val LIGHTHOUSE_KEEPER = "00000000-0000-4000-8000-000000000101"

private fun AppStart.got(method: String, path: String): Boolean =
    runUntil { server!!.recorded().any { it.method() == method && it.path() == path } }

/** The settings page's Sign in opens the sign-in screen. */
private fun AppStart.openSignIn(library: LibraryActivity): LoginActivity {
    if (AppHost.find(screen(), "Account") == null) openSettings(library)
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
     * A paid book is refused while signed out; the settings page's Sign in shows the form, whose empty fields and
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

/** The settings page (from the library's top bar), whose account entries show whether the user is signed in. */
private fun AppStart.openSettings(library: LibraryActivity) {
    assertTrue(runUntil { library.findViewById<android.view.View>(R.id.m_appbar_settings_button) != null })
    library.findViewById<android.view.View>(R.id.m_appbar_settings_button).performClick()
    assertTrue(shows("Account"))
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class RegisterTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** The sign-in screen's Register form makes an account on the server, which then signs in with it. */
    @Test
    fun registeredAccountSignsIn() {
        val library = start.openLibrary()
        val register = start.openSignIn(library)
        start.tap("Register")
        register.findViewById<EditText>(R.id.m_email).setText("new.reader@example.com")
        register.findViewById<EditText>(R.id.m_password).setText("first-pages")
        start.tap("Create account")
        assertTrue(start.runUntil { register.isFinishing })
        assertTrue(start.got("POST", "/accounts/register"))
        assertTrue(start.shows("Signed in"))

        start.tap("Sign out")
        assertTrue(start.shows("Not signed in"))
        val login = start.openSignIn(library)
        start.signIn(login, "new.reader@example.com", "first-pages")
        assertTrue(start.shows("Signed in as new.reader@example.com"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class ForgotPasswordTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** The forgotten-password form sends the address to the server, which knows it: the code's success message shows. */
    @Test
    fun forgottenPasswordIsAskedFor() {
        val login = start.openSignIn(start.openLibrary())
        start.tap("Forgot password?")
        login.findViewById<EditText>(R.id.m_email).setText(SUBSCRIBER)
        start.tap("Reset password")
        assertTrue(start.dialogShows("Check your email for instructions."))
        val request = start.server!!.recorded().last { it.path() == "/accounts/forgot-password" }
        assertEquals("{\"email\":\"$SUBSCRIBER\"}", request.body())
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class BrowserSignInTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * The sign-in web page in the in-app browser signs in (its answer sends the browser to the app's sign-in link
     * with the issued token); after a sign-out, that link tapped outside the app signs in again.
     */
    @Test
    fun browserAndLinkSignIn() {
        val library = start.openLibrary()
        start.openSignIn(library)
        start.tap("Sign in on the web")
        val browser = start.await<WebViewActivity>()
        AppHost.submitWebForm(browser.window.decorView, "username=$SUBSCRIBER&password=northern-rivers")
        assertTrue(start.runUntil { start.activities.none { it is LoginActivity && !it.isFinishing } })
        assertTrue(start.shows("Signed in as Riikka Reader"))

        // the link the web page sent the browser to, as a mail or another app would hand it over
        val link = start.server!!.recorded().last { it.path() == "/accounts/web-sign-in" && it.method() == "POST" }
        start.tap("Sign out")
        assertTrue(start.shows("Not signed in"))
        start.link(webSignInRedirect(link.body()))
        assertTrue(start.runUntil { start.activities.none { it is LoginActivity && !it.isFinishing } })
        assertTrue(start.shows("Signed in as Riikka Reader"))
    }

    /** The sign-in link the web page answers the form with. */
    private fun webSignInRedirect(form: String): String {
        val post = java.net.URL(start.server!!.baseUrl() + "/accounts/web-sign-in").openConnection() as java.net.HttpURLConnection
        post.instanceFollowRedirects = false
        post.requestMethod = "POST"
        post.doOutput = true
        post.outputStream.write(form.toByteArray())
        return post.getHeaderField("Location")
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class SignOutTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * A book on the reading list, downloaded and read to a later chapter, then signed in; the settings page's
     * Sign out drops the book, the reading list and the position.
     */
    @Test
    fun signOutResetsTheUserState() {
        val library = start.openLibrary()
        start.tap("The Lighthouse Keeper")
        start.tap("Add to my list")
        start.tap("Download")
        start.tap("Read")
        val reader = start.await<StandInReaderActivity>()
        // a chapter past the first from the reader's contents (Next may turn to an ad page first)
        start.tap("The Logbook")
        val book = fi.selbenix.common.Guid.newGuid(LIGHTHOUSE_KEEPER)!!
        assertTrue(start.runUntil { (chapter(book) ?: 0) > 0 })
        reader.finish()
        library.onBackPressed()

        start.signIn(start.openSignIn(library), SUBSCRIBER, "northern-rivers")
        assertTrue(start.shows("Signed in as $SUBSCRIBER"))
        start.tap("Sign out")
        assertTrue(start.shows("Not signed in"))
        assertTrue(start.runUntil { chapter(book) == null })
        library.onBackPressed()
        start.tap("Library")
        assertTrue(start.shows("Books you add to your library are shown here."))
        start.tap("Featured")
        start.tap("The Lighthouse Keeper")
        assertTrue(start.shows("Add to my list"))
        assertTrue(start.shows("Download"))
    }

    private fun chapter(book: fi.selbenix.common.Guid): Int? {
        var chapter: Int? = -1
        fi.selbenix.booklibraryui.Provider.bookLibrary.get()!!.positions(book) { marker, _, _ -> chapter = marker?.chapterIndex }
        start.runUntil(2.0) { chapter != -1 }
        return chapter
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class SignInRefusedTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * An unknown user gets the server's error JSON, shown as "User not found"; an account without a subscription
     * signs in, but its token is not one the paid book's sidecar lists: refused (403), the reader does not open.
     */
    @Test
    fun unknownUserAndUnsubscribedAccountAreRefused() {
        val library = start.openLibrary()
        val login = start.openSignIn(library)
        start.signIn(login, "nobody@example.com", "northern-rivers")
        assertTrue(start.dialogShows("User not found"))
        start.tap("OK")

        start.signIn(login, "visitor@example.com", "harbour-view")
        assertTrue(start.shows("Signed in as visitor@example.com"))
        library.onBackPressed()
        start.tap("Northern Rivers")
        start.tap("Read")
        assertTrue(start.got("GET", "/books/access/$NORTHERN_RIVERS"))
        assertFalse(start.runUntil(3.0) { start.activities.any { it is StandInReaderActivity } })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = [
        "com.google.android.play.core.appupdate", "com.google.android.play.core.review",
        "com.android.billingclient.api.BillingClient\$Builder",
    ],
    shadows = [
        PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class,
        PlayFakes.ShadowBillingClientBuilder::class,
    ],
)
class PurchaseTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * Where the config asks, the asset pack's paywall shows at launch; its product's purchase shows the store's
     * sheet with the price and ends unpaid (the page is told, the server gets no purchase); a restore finds nothing.
     */
    @Test
    fun purchaseEndsUnpaid() {
        val config = java.io.File(start.data, "appconfig/index.json")
        config.writeText(config.readText().replaceFirst("{", "{\"show_on_launch_configurations\": [{\"identifier\": \"subscribe\", \"asset\": \"paywall\"}],"))
        val library = start.openLibrary()
        assertTrue(start.runUntil { AppHost.webView(library.window.decorView) != null })
        val page = AppHost.webView(library.window.decorView)!!
        assertTrue(AppHost.pageText(page).contains("Books monthly Books yearly"))

        AppHost.tapWebButton(library.window.decorView, "Books monthly")
        assertTrue(start.dialogShows("Books monthly") && start.dialogShows("€9.99"))
        start.tap("Buy")
        assertTrue(start.runUntil { org.robolectric.Shadows.shadowOf(page).lastEvaluatedJavascript?.contains("purchaseFailed") == true })

        AppHost.tapWebButton(library.window.decorView, "Restore purchases")
        assertTrue(start.runUntil { org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == "No active subscription was found to restore." })
        assertTrue(start.server!!.recorded().none { it.path() == "/accounts/entitlements" && it.body().contains("purchase") })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class PreviewTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /**
     * In a preview build the settings page's Sign in is the author login (the author service of the data's
     * accounts/authors.json; a wrong password refused), which opens the account picker with the author's accounts;
     * picking one resets the app: the config is downloaded again and runs as that account.
     */
    @Test
    fun authorPicksAnAccount() {
        // The preview build's setting (-Dpreview.deployment=true builds it for the start).
        LibraryDeployment.isPreview = true
        val library = start.openLibrary()
        start.openSettings(library)
        start.tap("Sign in")
        val login = start.await<AuthorLoginActivity>()
        start.signIn(login, "author@example.com", "wrong-password")
        assertTrue(start.dialogShows("Incorrect password"))
        start.tap("OK")
        start.signIn(login, "author@example.com", "proof-pages")

        val picker = start.await<AccountPickerActivity>()
        assertTrue(start.runUntil { start.texts(picker) == listOf("Coast Monthly", "Harbour Press") })
        val configs = start.server!!.recorded().count { it.path() == "/appconfig/" }
        start.tap("Coast Monthly")
        assertTrue(start.runUntil { picker.isFinishing && start.activities.any { it is LibraryActivity && it !== library && !it.isFinishing } })
        assertEquals(configs + 1, start.server!!.recorded().count { it.path() == "/appconfig/" })
        val profile = UserProfile.newInstance(start.app)
        assertEquals(start.server!!.baseUrl() + "/preview/coast-monthly", profile.appConfig!!.serverName)
        assertEquals("fi.selbenix.preview.coast-monthly", profile.appConfig!!.richieAppId)
        assertEquals("Coast Monthly", profile.getString("preview.accountName"))
    }
}
