package fi.selbenix.maggio.library.ui

import fi.selbenix.common.Log

/** Remembers which screen the user is on (by name), for crash reports and logs. */
class ScreenTracker {
    var currentScreen: String? = null
        private set

    var previousScreen: String? = null
        private set

    init {
        ScreenTrackerHolder.screenTracker = this
    }

    fun currentScreenChanged(screen: String) {
        previousScreen = currentScreen
        currentScreen = screen
        Log.debug { "Screen changed: $previousScreen -> $screen" }
    }
}

/** The process's screen tracker, for code that does not get it handed in. */
object ScreenTrackerHolder {
    lateinit var screenTracker: ScreenTracker
}
