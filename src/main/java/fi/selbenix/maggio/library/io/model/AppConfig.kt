package fi.selbenix.maggio.library.io.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.model.PaywallConfiguration
import fi.selbenix.maggio.library.paywall.NewsPaywallConfiguration
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.appconfig.BooksConfig
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.appconfig.InAppUpdateConfig
import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.books.BooksUiConfiguration
import fi.selbenix.maggio.library.login.OAuth2Configuration
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsConfig
import fi.selbenix.maggio.library.paywall.ShowOnLaunchConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.config.TopBarConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration

/**
 * The maggio app config, as the distribution service serves it (JSON names as in
 * fi.selbenix.common.appconfig.Appconfig). Read with Gson: every key is optional.
 */
data class AppConfig(
    @JvmField @SerializedName("server_name") val serverName: String?,
    @SerializedName("richie_app_id") val richieAppId: String?,
    @SerializedName("asset_pack_manifest_url") val assetPackManifestUrl: String?,
    @SerializedName("maggio_enabled") val maggioEnabled: Boolean?,
    @SerializedName("editions_issue_metadata_url") val editionsIssueMetadataUrl: String?,
    @SerializedName("editions_issue_list_url_template") val editionsIssueListUrlTemplate: String?,
    @SerializedName("editions_orgs") val editionsOrgs: List<String>?,
    /* Where an issue's download info is asked (the access check before a download), and how */
    @SerializedName("editions_download_info_url") val editionsDownloadInfoUrl: String? = null,
    @SerializedName("editions_download_info_url_type") val editionsDownloadInfoUrlType: EditionsDownloadInfoUrlType? = null,
    /* The editorial picks (pages of issues) the issue tabs' picks screen shows */
    @SerializedName("editorial_picks_url") val editorialPicksUrl: String? = null,
    @SerializedName("enable_appconfig_change_restart") val enableAppconfigChangeRestart: Boolean?,
    /* A new value restarts the app when it next comes to the foreground (AppUtils) */
    @SerializedName("force_foreground_restart_id") val forceForegroundRestartId: String? = null,
    @SerializedName("remote_reporting") val remoteReporting: List<RemoteReportingConfiguration>?,
    @SerializedName("hide_header_on_scroll") val hideHeaderOnScroll: Boolean?,
    @SerializedName("tab_configurations") val tabConfigurations: Array<TabConfiguration>?,
    @SerializedName("tab_groups") val tabGroups: Array<TabGroupConfig>?,
    @SerializedName("bottom_tab_bar_configuration") val bottomTabBarConfiguration: BottomTabBarConfiguration? = null,
    @SerializedName("top_bar_config") val topBarConfig: TopBarConfig? = null,
    @SerializedName("navigation_mode") val navigationMode: NavigationMode? = null,
    @SerializedName("app_logo_position") val appLogoPosition: AppLogoPosition? = null,
    @SerializedName("in_app_update") val inAppUpdateConfig: InAppUpdateConfig?,
    @SerializedName("user_login_enabled") val userLoginEnabled: Boolean?,
    @SerializedName("push_notifications_configuration") val pushNotificationsConfiguration: PushNotificationsConfiguration?,
    @SerializedName("analytics_configuration") val analyticsConfig: HttpAnalyticsConfiguration?,
    /* Url to the entitlements worker service (issue access and authorization blobs) */
    @SerializedName("entitlements_worker_url") val entitlementsWorkerUrl: String?,
    /* News settings (universal links, section fronts, remote articles); null for apps without news */
    @SerializedName("news_config") val newsConfig: NewsConfig? = null,
    /* The settings page's extra groups of buttons and their look */
    @SerializedName("settings_view_configuration") val settingsViewConfiguration: SettingsViewConfiguration? = null,
    /* The privacy policy page the user is asked to accept at launch (again when the address changes) */
    @SerializedName("privacy_policy_url") val privacyPolicyUrl: String? = null,
    /* The library's look (colours); null: the theme's defaults */
    @SerializedName("ui_configuration") val uiConfiguration: UiConfiguration? = null,
    /* Welcome views shown over the library at launch (asset pack pages); null: none */
    @SerializedName("show_on_launch_configurations") val showOnLaunchConfigurations: List<ShowOnLaunchConfiguration>? = null,
    /* The OAuth 2 sign-in service (authorization and token endpoints, client); null: no OAuth 2 sign-in */
    @SerializedName("oauth2_configuration") val oauth2Configuration: OAuth2Configuration? = null,
    /* Settings of the books library screens; null leaves the library's defaults */
    @SerializedName("books_ui_configuration") val booksUiConfiguration: BooksUiConfiguration? = null,
    /* The sign-in screen's forms (sign in, register, forgotten password, browser sign-in); null: a plain sign-in form */
    @SerializedName("login_view_configuration") val loginViewConfiguration: LoginViewConfiguration? = null,
    /* The news paywall: who reads every article, and the meter's free articles; null: no news paywall */
    @SerializedName("news_paywall_config") val newsPaywallConfiguration: NewsPaywallConfiguration? = null,
    /* Texts of the paywall's alerts; null: the app's own */
    @SerializedName("paywall_configuration") val paywallConfiguration: PaywallConfiguration? = null,
) {
    /** Maggio (the editions platform) is on when the config says so, else when it has issues. */
    val isMaggioEnabled: Boolean
        get() = maggioEnabled ?: containsIssues()

    /** The JSON this config was read from (see [fromJson]). */
    @Transient
    private var json: String? = null

    /** The books library's view of the same JSON (kotlinx names of [BooksConfig]). */
    val booksConfig: BooksConfig?
        get() = json?.let { runCatching { JsonSerialization.default.decodeFromString(BooksConfig.serializer(), it) }.getOrNull() }

    /** True when the app has an issue catalogue: a metadata URL, or organisation feeds. */
    fun containsIssues(): Boolean =
        editionsIssueMetadataUrl != null || (editionsIssueListUrlTemplate != null && !editionsOrgs.isNullOrEmpty())

    /**
     * The tabs of the group [group] (in the group's order); with a null group, the tabs of every
     * group. Null when the config has no tab groups.
     */
    fun getTabsForGroup(group: String?): List<TabConfiguration>? {
        val groups = tabGroups ?: return null
        val tabsById = tabConfigurations.orEmpty().associateBy { it.identifier }
        return groups
            .filter { group == null || it.identifier == group }
            .flatMap { it.tabIdentifiers.orEmpty() }
            .distinct()
            .mapNotNull { tabsById[it] }
    }

    companion object {
        /** Parses the config JSON; null when it is not a config object. */
        @JvmStatic
        fun fromJson(json: String): AppConfig? =
            runCatching { GsonProvider.defaultGson.fromJson(json, AppConfig::class.java) }
                .getOrNull()
                ?.also { it.json = json }
    }
}
