package fi.selbenix.maggio.library.ui

/**
 * Tells the front section pages which page of the section pager is the selected one, so that a
 * page knows when it is the one the user sees (for example to show its ads).
 */
class FrontSectionChangeNotifier {
    interface FrontSectionChangeNotifierListener {
        fun getPosition(): Int

        fun onPageSelected(positionInPager: Int)
    }

    private val listeners = mutableListOf<FrontSectionChangeNotifierListener>()

    /** The selected page of the pager; -1 until a page has been selected. */
    var currentPage: Int = -1
        private set

    fun addListener(listener: FrontSectionChangeNotifierListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removeListener(listener: FrontSectionChangeNotifierListener) {
        listeners.remove(listener)
    }

    /** Called by the pager host when the selected page changes; every page learns the new one. */
    fun onPageSelected(position: Int) {
        currentPage = position
        listeners.toList().forEach { it.onPageSelected(position) }
    }
}
