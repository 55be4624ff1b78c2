package fi.selbenix.maggio.library.model

/**
 * The tabs each tab group shows now, by group identifier, where they differ from the config's (the
 * local-news areas the user picked); a group not listed shows the config's tabs.
 */
object CurrentTabListHolder {
    private val tabsConfiguration: MutableMap<String, Array<TabConfiguration>> = java.util.concurrent.ConcurrentHashMap()

    fun getTabsConfiguration(): MutableMap<String, Array<TabConfiguration>> = tabsConfiguration
}
