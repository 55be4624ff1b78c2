package fi.selbenix.maggio.library

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.StorageOption
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.ui.config.UiConfiguration

/**
 * The user's stored state in the app's legacy preferences: the downloaded app config and its
 * ETag, the signed-in user's authorization, the chosen storage and the issue catalogue stores.
 * Every instance reads the same preferences, so instances made from any context agree.
 */
class UserProfile private constructor(
    private val packageName: String,
    private val preferences: SharedPreferences,
) {
    val issuesEtagStore: IssuesEtagStore = IssuesEtagStore(preferences)
    val issuesHashStore: IssuesHashStore = IssuesHashStore(preferences)

    private var parsedJson: String? = null
    private var parsedConfig: AppConfig? = null

    /** The stored app config, or null before the first successful download. */
    val appConfig: AppConfig?
        get() = synchronized(this) {
            val json = preferences.getString(WHO_AM_I, null)
            if (json != parsedJson) {
                parsedConfig = json?.let { AppConfig.fromJson(it) }
                parsedJson = json
            }
            parsedConfig
        }

    /** The stored app config as it was served (JSON). */
    val appConfigJson: String?
        get() = preferences.getString(WHO_AM_I, null)

    /** The ETag the stored app config was served with. */
    val appConfigEtag: String?
        get() = preferences.getString(WHO_AM_I_ETAG, null)

    fun hasAppConfig(): Boolean = appConfig != null

    /** Stores a downloaded config with its ETag, synchronously so a restart finds it. */
    fun setAppConfig(json: String, etag: String?) {
        preferences.edit()
            .putString(WHO_AM_I, json)
            .apply { if (etag == null) remove(WHO_AM_I_ETAG) else putString(WHO_AM_I_ETAG, etag) }
            .commit()
    }

    /** Forgets the stored config and its ETag, so the next update downloads the config anew. */
    fun clearAppConfig() {
        preferences.edit().remove(WHO_AM_I).remove(WHO_AM_I_ETAG).commit()
    }

    /** Where downloaded content is kept; internal storage unless the user chose otherwise. */
    @get:JvmName("storageLocation")
    var storageLocation: StorageOption
        get() = preferences.getString(STORAGE, null)
            ?.let { name -> StorageOption.entries.firstOrNull { it.name == name } }
            ?: StorageOption.INTERNAL
        set(value) {
            preferences.edit().putString(STORAGE, value.name).apply()
        }

    /**
     * The URL prefix of the article and asset requests the app's WebViews hand to the local
     * interceptor: a host under the app's own package name, which no real server answers.
     */
    val urlInterceptionPrefix: String
        get() = "https://app-assets.$packageName/"

    /** The stored Authorization header value: "Basic ..." or "MaggioBearer <token>". */
    val authorization: String?
        get() = preferences.getString(AUTH, null)

    val isAuthenticated: Boolean
        get() = authorization != null

    /** Whether the config offers signing in and registering. */
    val isUserLoginEnabled: Boolean
        get() = appConfig?.userLoginEnabled == true

    /** Stores an encoded Basic authorization ("Basic ..."); null signs the user out. */
    fun setBasicAuthorization(basicAuthorization: String?) = storeAuthorization(basicAuthorization)

    /** Stores a bearer token from the sign-in service; null signs the user out. */
    fun setTokenAuthorization(token: String?) = storeAuthorization(token?.let { "MaggioBearer $it" })

    private fun storeAuthorization(value: String?) {
        preferences.edit().apply { if (value == null) remove(AUTH) else putString(AUTH, value) }.apply()
    }

    val userName: String?
        get() = preferences.getString(USER_NAME, null)

    fun setUserName(userName: String?) {
        preferences.edit().apply { if (userName == null) remove(USER_NAME) else putString(USER_NAME, userName) }.apply()
    }

    /** A free-form value stored under this profile's key prefix. */
    fun getString(key: String): String? = preferences.getString(PREFIX + key, null)

    fun setString(key: String, value: String?) {
        preferences.edit().apply { if (value == null) remove(PREFIX + key) else putString(PREFIX + key, value) }.apply()
    }

    val tabConfigurations: Array<TabConfiguration>?
        get() = appConfig?.tabConfigurations

    /** The tabs the app shows: those of the tab groups when the config groups its tabs, else all. */
    val tabConfigurationsFilteredWithTabGroups: List<TabConfiguration>?
        get() {
            val config = appConfig ?: return null
            return config.getTabsForGroup(null) ?: config.tabConfigurations?.toList()
        }

    val pushNotificationsConfiguration: PushNotificationsConfiguration?
        get() = appConfig?.pushNotificationsConfiguration

    /** The library's look from the app config; the defaults without one. */
    @get:JvmName("getUIConfiguration")
    val uiConfiguration: UiConfiguration
        get() = appConfig?.uiConfiguration ?: UiConfiguration()

    /** The sign-in screen's forms from the app config; without them a plain username and password form. */
    fun getLoginViewConfiguration(localeContext: LocaleContext): LoginViewConfiguration =
        appConfig?.loginViewConfiguration ?: LoginViewConfiguration.createBasicLoginConfiguration(localeContext)

    /** The signed-in user as the consent tool knows them (the sign-in user name); null when signed out. */
    val externalUserId: String?
        get() = userName

    companion object {
        private const val PREFIX = "fi.selbenix.maggio.library.UserProfile."
        const val WHO_AM_I = PREFIX + "WHO_AM_I"
        const val WHO_AM_I_ETAG = PREFIX + "WHO_AM_I_ETAG"
        const val AUTH = PREFIX + "AUTH"
        private const val USER_NAME = PREFIX + "USER_NAME"
        private const val STORAGE = PREFIX + "STORAGE_LOCATION"

        @JvmStatic
        fun newInstance(context: Context): UserProfile =
            UserProfile(context.packageName, AndroidVersionUtils.legacyPreferences(context.applicationContext ?: context))
    }
}
