package fi.selbenix.maggio.library.books

import fi.selbenix.booklibraryui.Tab
import java.util.Locale

/**
 * The books library tab a tab configuration's identifier names: the tab's name in lower case
 * ("featured", "all_books", "music", "podcasts", "library"); null for any other identifier.
 */
fun tabFromIdentifier(identifier: String): Tab? =
    Tab.entries.firstOrNull { it.name.lowercase(Locale.ROOT) == identifier }
