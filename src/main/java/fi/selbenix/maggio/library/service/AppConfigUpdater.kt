package fi.selbenix.maggio.library.service

import android.content.Context
import android.net.Uri
import androidx.core.content.pm.PackageInfoCompat
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.io.appConfigPath
import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.migrateAssetPackDataIfNeeded
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.preview.util.AuthorUtils
import java.net.URL
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONException
import org.json.JSONObject

/**
 * Downloads the app config from the distribution service (with the stored ETag) and the asset
 * pack the config names. A new config is stored in [userProfile] only once its asset pack is in
 * place, so the stored config and the pack in use always belong together.
 */
class AppConfigUpdater(
    private val context: Context,
    private val bundleIdentifier: String,
    private val userProfile: UserProfile,
    private val distributionServiceEndpoint: String,
    private val urlAsyncFactory: UrlAsyncFactory,
    private val assetPackDownloader: AssetPackDownloader,
) {
    sealed class Result {
        /** A config different from the stored one was stored. */
        object Updated : Result()

        /** The stored config is current (HTTP 304 or the same JSON); its asset pack is in place. */
        object NotUpdated : Result()

        /** Nothing usable came; [httpStatusCode] is 0 when no HTTP response was read. */
        data class Failed(val httpStatusCode: Int) : Result()
    }

    private var migrated = false

    suspend fun updateAppConfigAndAssetPack(): Result {
        migrateIfNeeded()
        val storedJson = userProfile.appConfigJson
        val storedConfig = userProfile.appConfig
        val headers = userProfile.appConfigEtag
            ?.takeIf { storedConfig != null }
            ?.let { mapOf("If-None-Match" to it) }

        val response = try {
            urlAsyncFactory.makeMemory(UrlDownloadRequest(appConfigUrl(), headers = headers))
        } catch (e: Exception) {
            Log.warn("App config download failed", e)
            return failed(0, storedConfig)
        }
        val statusCode = response.statusCode

        if (statusCode == HTTP_NOT_MODIFIED && storedConfig != null) {
            return if (assetPackDownloader.downloadAssetPack(storedConfig.assetPackManifestUrl)) {
                Result.NotUpdated
            } else {
                Result.Failed(statusCode)
            }
        }
        if (statusCode / 100 != 2) {
            Log.warn { "App config request answered HTTP $statusCode" }
            return failed(statusCode, storedConfig)
        }

        val json = previewConfig(String(response.bytes, Charsets.UTF_8))
        val config = AppConfig.fromJson(json)
        if (config == null) {
            Log.warn { "App config response is not a config" }
            return failed(statusCode, storedConfig)
        }
        if (!assetPackDownloader.downloadAssetPack(config.assetPackManifestUrl)) {
            return failed(statusCode, storedConfig)
        }
        val etag = response.responseHeader("ETag")
        userProfile.setAppConfig(json, etag)
        return if (json == storedJson) Result.NotUpdated else Result.Updated
    }

    /**
     * A failed update leaves the stored config in use (the caller falls back to it), so its asset
     * pack, downloaded with it earlier, is put in use too.
     */
    private suspend fun failed(httpStatusCode: Int, storedConfig: AppConfig?): Result {
        if (storedConfig != null) {
            assetPackDownloader.useDownloadedAssetPack(storedConfig.assetPackManifestUrl)
        }
        return Result.Failed(httpStatusCode)
    }

    /**
     * A preview build runs the config as the account the author picked (AuthorUtils): its server and
     * app id; the literal "null" counts as no app id.
     */
    private fun previewConfig(json: String): String {
        val previewId = AuthorUtils.previewId
        if (!LibraryDeployment.isPreview || previewId == null) return json
        return try {
            val config = JSONObject(json)
            config.put("server_name", previewId)
            val richieAppId = AuthorUtils.richieAppId
            config.put("richie_app_id", if (richieAppId == null || "null" == richieAppId) MISSING_APP_ID else richieAppId)
            config.toString()
        } catch (e: JSONException) {
            json
        }
    }

    /** `<endpoint>/?bundle_identifier=..&client_version=..&build_version=..&device_type=..` */
    private fun appConfigUrl(): URL {
        val packageInfo = AndroidVersionUtils.packageInfo(context)
        val isTablet = context.resources.configuration.smallestScreenWidthDp >= 600
        val query = appConfigPath(
            Uri.encode(bundleIdentifier),
            Uri.encode(packageInfo.versionName ?: ""),
            PackageInfoCompat.getLongVersionCode(packageInfo).toString(),
            if (isTablet) "tablet" else "phone"
        )
        return URL(distributionServiceEndpoint.trimEnd('/') + "/" + query)
    }

    /** Moves asset packs from the old folder once per process, before the first pack download. */
    private suspend fun migrateIfNeeded() {
        if (migrated) return
        suspendCancellableCoroutine { continuation ->
            migrateAssetPackDataIfNeeded(context).always { continuation.resume(Unit) }
        }
        migrated = true
    }

    private companion object {
        const val HTTP_NOT_MODIFIED = 304
        const val MISSING_APP_ID = "fi.selbenix.maggio.missing.richieappid"
    }
}
