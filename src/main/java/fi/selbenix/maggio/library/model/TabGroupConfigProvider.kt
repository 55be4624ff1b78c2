package fi.selbenix.maggio.library.model

import fi.selbenix.maggio.library.UserProfile

/** The tab groups of the app config in use ([userProfile]'s), looked up by identifier. */
class TabGroupConfigProvider(private val userProfile: UserProfile) {
    /** The group [identifier]; null when the config has no such group (or no config yet). */
    fun getGroupConfig(identifier: String?): TabGroupConfig? =
        userProfile.appConfig?.tabGroups?.firstOrNull { it.identifier == identifier }
}
