package fi.selbenix.maggio.library

import android.content.Intent
import android.widget.RatingBar
import fi.selbenix.host.AppHost
import fi.selbenix.host.PlayFakes
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.ui.LibraryActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// The books library's jobs from the app's own start against the stand-in server serving a copy of
// stubs/data, as the start command runs them. One test a class: each class runs in its own JVM.

private const val LIGHTHOUSE_KEEPER = "00000000-0000-4000-8000-000000000101"

/** Launches the app, answers the config's alert and the privacy policy, and waits for the Featured tab's rows. */
private fun AppStart.openBooks(): LibraryActivity {
    // The server is started before launch, and every test here keeps that order. ConfigAlertTest
    // repeats these first three steps by hand so it can inspect the alert instead of closing it.
    startServer()
    launch()
    val library = await<LibraryActivity>()
    tap("Close")
    tap("Accept")
    // Waiting for this row title makes every test fail here, at its start, if the Featured
    // composition never arrives.
    assertTrue(shows("New books"))
    return library
}

/**
 * Polls the server's log until a request matches. The method and path must be equal, but the query
 * only has to contain the given text, so the default empty query matches any query. For example,
 * got("GET", "/books/search", "q=lighthouse") matches a query that also carries other parameters.
 * It returns false if runUntil gives up, which is why callers wrap it in assertTrue.
 */
private fun AppStart.got(method: String, path: String, query: String = ""): Boolean =
    runUntil { server!!.recorded().any { it.method() == method && it.path() == path && it.query().contains(query) } }

/** Opens The Lighthouse Keeper's details from Featured. */
private fun AppStart.openLighthouseKeeper() {
    tap("The Lighthouse Keeper")
    // The title is already on screen in the Featured row, so waiting for it would prove nothing.
    // The description appears only once the details have loaded.
    assertTrue(shows("A keeper on a lonely island writes down the ships that pass, and one winter a ship does not."))
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class BooksTabsTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** The config's books tabs show the served compositions: Featured's rows, then Music and Podcasts. */
    @Test
    fun tabsShowTheServedCompositions() {
        start.openBooks()
        assertTrue(start.shows("Northern Rivers"))
        // Checks that the Featured composition was fetched from the server, not just that its rows
        // happen to show.
        assertTrue(start.got("GET", "/books/compositions/featured.json"))
        // Podcasts is reached from inside Listen; SearchTest and PodcastsTest take the same path.
        start.tap("Listen")
        assertTrue(start.shows("Songs of the Coast"))
        start.tap("Podcasts")
        assertTrue(start.shows("Book Club Weekly"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class BookListTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** A row's "Show all" opens its book list; the Audiobooks toggle keeps only the books with audio. */
    @Test
    fun showAllOpensTheBookListWithItsToggle() {
        start.openBooks()
        start.tap("Show all")
        assertTrue(start.shows("All"))
        assertTrue(start.shows("The Coming Tide"))
        start.tap("Audiobooks")
        // The absence check is polled rather than asserted once, so it passes when the list
        // redraws. Winter Garden staying visible shows the toggle filtered the list instead of
        // emptying it.
        assertTrue(start.runUntil { AppHost.findAny(start.screen(), "The Coming Tide") == null })
        assertTrue(start.shows("Winter Garden"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class CategoriesTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** All books lists the categories of "_categories" by group; a category opens its own composition. */
    @Test
    fun categoriesByGroupOpenTheirBooks() {
        start.openBooks()
        start.tap("All books")
        // Albums shows beside the Books group, proving the categories are listed by group before
        // one group is opened.
        assertTrue(start.shows("Albums"))
        start.tap("Books")
        start.tap("Short stories")
        assertTrue(start.shows("Small Harbour Stories"))
        // The category's books must come from a request for its own composition, not from the
        // Featured data already loaded.
        assertTrue(start.got("GET", "/books/compositions/_short_stories.json"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class TopBarBackTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** The Books top bar's Back goes back one screen: from a category's book list to All books. */
    @Test
    fun backLeavesTheCategoryForAllBooks() {
        start.openBooks()
        start.tap("All books")
        start.tap("Books")
        start.tap("Novels")
        assertTrue(start.shows("The Coming Tide"))
        // After Back, Short stories must reappear and the novel must be gone. This shows Back left
        // the category list instead of stacking All books on top of it.
        start.tap("Back")
        assertTrue(start.runUntil { AppHost.find(start.screen(), "Short stories") != null })
        assertNull(AppHost.find(start.screen(), "The Coming Tide"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class BookDetailsTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** Details from the server (then kept on disk): rows, the related list and the product recommendations. */
    @Test
    fun detailsShowRowsRelatedItemsAndRecommendations() {
        start.openBooks()
        start.openLighthouseKeeper()
        // These values come from the served details, so seeing them proves the details request was
        // answered and rendered.
        assertTrue(start.shows("Harbour Press"))
        assertTrue(start.shows("212"))
        assertTrue(start.shows("You might also like"))
        assertTrue(start.shows("Small Harbour Stories"))
        assertTrue(start.shows("Readers also liked"))
        // Recommendations are asked for with a POST, so this matches on method as well as path.
        assertTrue(start.got("POST", "/books/recommendations/product"))
        // The details are also written under metadata-2, named by the book's guid.
        assertTrue(File(start.app.filesDir, "richie-booklibraryui/metadata-2/$LIGHTHOUSE_KEEPER.json").isFile)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class ReadingListTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** Signed out, "Add to my list" keeps the book on the device's list, which the Library tab shows. */
    @Test
    fun addedBookShowsInTheLibrary() {
        start.openBooks()
        start.openLighthouseKeeper()
        start.tap("Add to my list")
        // The button label flipping is the only sign the add worked; nothing is sent to the server
        // while signed out.
        assertTrue(start.shows("Remove from my list"))
        start.tap("Library")
        assertTrue(start.shows("The Lighthouse Keeper"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class ReadingListAfterBackTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** Back from a related book's details, the book's details are shown anew and their "Add to my list" still adds it. */
    @Test
    fun detailsShownAgainStillAddToTheList() {
        start.openBooks()
        start.openLighthouseKeeper()
        start.tap("Small Harbour Stories")
        assertTrue(start.shows("Twelve short stories from a harbour town, one for each month of the year."))
        start.tap("Back")
        // Seeing the first book's description again proves Back restored its details rather than
        // leaving the related book's details on screen.
        assertTrue(start.shows("A keeper on a lonely island writes down the ships that pass, and one winter a ship does not."))
        start.tap("Add to my list")
        assertTrue(start.shows("Remove from my list"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class MarkReadTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** The book actions mark a book read, then unread again. */
    @Test
    fun bookActionsMarkReadAndUnread() {
        val library = start.openBooks()
        start.openLighthouseKeeper()
        // The actions button is found by resource id instead of by text, unlike the other taps.
        library.findViewById<android.view.View>(fi.selbenix.booklibraryui.R.id.booklibraryui_detail_book_actions_button).performClick()
        start.tap("Mark as read")
        assertTrue(start.shows("Mark as unread"))
        start.tap("Mark as unread")
        assertTrue(start.shows("Mark as read"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class RatingTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** Details show the served ratings; signed out, sending a rating asks to sign in and nothing is posted. */
    @Test
    fun ratingsShowAndRatingAsksToSignIn() {
        start.openBooks()
        start.openLighthouseKeeper()
        assertTrue(start.shows("4.5 (4 ratings)"))
        start.tap("Rate")
        // The result of this wait is not asserted. If no dialog appears, the dialog()!! on the
        // next line fails instead.
        start.runUntil { AppHost.dialog() != null }
        // The rating is set directly on the RatingBar, since a drag cannot be simulated by tapping
        // text.
        AppHost.dialog()!!.findViewById<RatingBar>(fi.selbenix.booklibraryui.R.id.booklibraryui_rate_book_rating).rating = 4f
        start.tap("Send")
        assertTrue(start.runUntil { ShadowToast.getTextOfLatestToast() == "Sign in to rate" })
        // Together with the toast, this shows that the signed-out rating stops before any POST
        // reaches the server.
        assertFalse(start.server!!.recorded().any { it.method() == "POST" && it.path() == "/books/ratings" })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class LibraryFiltersTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** The filter list counts the library's books and narrows it; selecting all and deleting empties it. */
    @Test
    fun filtersNarrowTheLibraryAndDeleteEmptiesIt() {
        val library = start.openBooks()
        start.openLighthouseKeeper()
        start.tap("Add to my list")
        // Leaves the details so that Featured's Northern Rivers can be tapped and added as the
        // second book.
        library.onBackPressed()
        start.tap("Northern Rivers")
        start.tap("Add to my list")
        start.tap("Library")
        assertTrue(start.shows("Johan Berg"))
        start.tap("All")
        // Audiobooks is chosen from the list that All opens. The second Audiobooks tap, followed
        // by All, undoes the filter so that both books show again before selection.
        start.tap("Audiobooks")
        assertTrue(start.runUntil { AppHost.findAny(start.screen(), "Northern Rivers") == null })
        start.tap("Audiobooks")
        start.tap("All")
        assertTrue(start.runUntil { AppHost.find(start.screen(), "Northern Rivers") != null })
        val item = AppHost.find(start.screen(), "Northern Rivers")
        // Walks up from the text view to the first long-clickable ancestor, where a long press
        // would land. The walk stops once a parent is not a View, and first throws
        // NoSuchElementException if no ancestor is long-clickable.
        generateSequence(item) { it.parent as? android.view.View }.first { it.isLongClickable }.performLongClick()
        start.tap("Select all")
        // Two selected means both books added above, one from each details screen.
        assertTrue(start.shows("2 selected"))
        // Delete is tapped twice: the second tap hits whatever shows Delete after the first,
        // before the empty-library message is expected.
        start.tap("Delete")
        start.tap("Delete")
        assertTrue(start.shows("Books you add to your library are shown here."))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class SearchTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** The Podcasts tab's search asks the service and keeps only the podcast episodes that match. */
    @Test
    fun podcastSearchShowsOnlyMatchingEpisodes() {
        val library = start.openBooks()
        start.tap("Listen")
        start.tap("Podcasts")
        start.tap("Search")
        var field: android.widget.EditText? = null
        // The search field is found by id, and only after the Search tap has put it on screen. The
        // also step keeps the view that was found so the lines below can fill it in.
        assertTrue(start.runUntil { library.findViewById<android.widget.EditText>(fi.selbenix.booklibraryui.R.id.booklibraryui_search_field).also { field = it } != null })
        field!!.setText("lighthouse")
        // Sends the keyboard's search action, which is what starts the query rather than the text
        // change alone.
        field!!.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        assertTrue(start.shows("The Lighthouse Year"))
        assertTrue(start.got("GET", "/books/search", "q=lighthouse"))
        // The Lighthouse Keeper matches "lighthouse" but is a book, not an episode, so its absence
        // shows that the search keeps only podcast episodes.
        assertNull(AppHost.findAny(start.screen(), "The Lighthouse Keeper"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class PodcastsTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** A series shows its episodes and an episode its details; a mixed row opens the podcast list. */
    @Test
    fun seriesEpisodesDetailsAndList() {
        val library = start.openBooks()
        start.tap("Listen")
        start.tap("Podcasts")
        start.tap("Harbour Talk")
        assertTrue(start.shows("Boats and Builders"))
        start.tap("The Lighthouse Year")
        // The episode's duration, shown only in the episode's own details.
        assertTrue(start.shows("35min"))
        // Two Backs leave the episode details and then the series, returning to the Podcasts tab,
        // where the Editors' picks row is found.
        library.onBackPressed()
        library.onBackPressed()
        start.tap("Editors' picks")
        assertTrue(start.shows("Reading Northern Rivers"))
        assertTrue(start.shows("The Lighthouse Year"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class TrackDetailsTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** An album's track opens its own details, with the track's credits and the add-to-playlist button. */
    @Test
    fun trackOpensItsDetails() {
        start.openBooks()
        start.tap("Listen")
        start.tap("Songs of the Coast")
        start.tap("Last Ferry Home")
        assertTrue(start.shows("Per Alm"))
        assertTrue(start.shows("Add to playlist"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class CoverProgressTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** A read book shows "Completed" on its cover when opened again from the library. */
    @Test
    fun readBookShowsCompletedOnItsCover() {
        val library = start.openBooks()
        start.openLighthouseKeeper()
        start.tap("Add to my list")
        library.findViewById<android.view.View>(fi.selbenix.booklibraryui.R.id.booklibraryui_detail_book_actions_button).performClick()
        start.tap("Mark as read")
        // This fails if no dialog is open. Cancelling the actions dialog lets the Back press after
        // it leave the details instead of closing the dialog.
        AppHost.dialog()!!.cancel()
        library.onBackPressed()
        start.tap("Library")
        start.tap("The Lighthouse Keeper")
        assertTrue(start.shows("Completed"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class ConfigAlertTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** The config's alert shows at launch; its button opens its page; a "once" alert is not shown again. */
    @Test
    fun alertShowsOnceAndItsButtonOpensItsPage() {
        start.startServer()
        start.launch()
        start.await<LibraryActivity>()
        assertTrue(start.shows("New: audiobooks and podcasts"))
        start.tap("Read more")
        // Robolectric records the started intent instead of opening a browser, so the button's
        // target can be read here.
        val opened = shadowOf(start.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(start.server!!.baseUrl() + "/pages/books.html", opened.dataString)

        // Pausing and resuming the last activity runs its resume path again. runUntil with a
        // condition that never holds lets the app run for the full two seconds before the check
        // that no dialog is showing.
        start.controllers.last().pause().resume()
        start.runUntil(2.0) { false }
        assertNull(AppHost.dialog())
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class CombinedFormatsTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** A book sold as an e-book and an audiobook opens as one item with both formats (the server sends the other format). */
    @Test
    fun bookWithTwoFormatsOpensWithBoth() {
        start.openBooks()
        start.tap("Winter Garden")
        // The audiobook's duration shows on the same details screen as Read, so both formats are
        // merged into one item.
        assertTrue(start.shows("2h00min"))
        assertTrue(start.shows("Listen"))
        assertTrue(start.shows("Read"))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w360dp-h640dp-xhdpi",
    instrumentedPackages = ["com.google.android.play.core.appupdate", "com.google.android.play.core.review"],
    shadows = [PlayFakes.ShadowAppUpdateManagerFactory::class, PlayFakes.ShadowReviewManagerFactory::class],
)
class RefusedSyncTest {
    private val start = AppStart()

    @After
    fun stopServer() = start.stopServer()

    /** A token the server does not list gets 403 on the reading list sync, and the added book stays on the list. */
    @Test
    fun refusedSyncKeepsTheBookOnTheList() {
        start.openBooks()
        // Set after openBooks, so the launch itself ran signed out. From here on, every token
        // request gets this unlisted token.
        Provider.bookLibraryController.get()!!.updateTokenProvider(object : TokenProvider {
            override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, callback: (String?) -> Unit) =
                callback("not-a-user")
        })
        start.openLighthouseKeeper()
        start.tap("Add to my list")
        // The POST to the reading list is recorded; the Library tab must still list the book after
        // the server refuses it.
        assertTrue(start.runUntil { start.server!!.recorded().any { it.method() == "POST" && it.path() == "/books/reading-list" } })
        start.tap("Library")
        assertTrue(start.shows("The Lighthouse Keeper"))
    }
}
