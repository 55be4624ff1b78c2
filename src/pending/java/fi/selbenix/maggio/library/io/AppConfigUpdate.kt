/*
 * Stores the app config JSON and its ETag in legacy shared preferences and notifies weakly held
 * listeners after successful changes. configure must run first; without an editor or downloader
 * the setters throw. setAppConfig wraps setAppConfigWithoutNotifying, which parses the JSON,
 * patches preview fields, migrates and downloads any asset pack, then stores the config. Listeners
 * collected by the garbage collector are pruned during notification.
 */
package fi.selbenix.maggio.library.io

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.LibraryDeployment
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.migrateAssetPackDataIfNeeded
import fi.selbenix.maggio.library.preview.util.AuthorUtils
import java.lang.ref.WeakReference
import nl.komponents.kovenant.ui.alwaysUi
import org.json.JSONException
import org.json.JSONObject

/**
 * Single-constant enum acting as a process-wide singleton, so all state below is shared.
 */
enum class AppConfigUpdate {
    INSTANCE;

    interface Listener {
        fun onAppConfigUpdated()
    }

    /**
     * Weak references let listeners be garbage collected; cleared entries are removed only in
     * updateListeners.
     */
    private val updateListeners = mutableListOf<WeakReference<Listener>>()

    fun addUpdateListener(listener: Listener) {
        synchronized(updateListeners) { updateListeners.add(WeakReference<Listener>(listener)) }
    }

    /**
     * Created once in configure and reused for every write; null means unconfigured.
     */
    internal var editor: SharedPreferences.Editor? = null
    private var assetPackDownloader: AssetPackDownloader? = null
    private var context: Context? = null
    private var uiThreadExecutor = UiThreadExecutor.INSTANCE

    /**
     * Silently does nothing before configure, and listeners are not told.
     */
    fun cleanAppConfigWithoutNotifying(){
        editor?.let {
            it.remove("fi.selbenix.maggio.library.UserProfile.WHO_AM_I")
            it.remove("fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG")
            it.apply()
        }
    }

    /**
     * The lint warning is suppressed because the editor is kept, and each write path calls apply
     * later.
     */
    @SuppressLint("CommitPrefEdits")
    fun configure(context: Context, assetPackDownloader: AssetPackDownloader){

        this.context = context
        editor = AndroidVersionUtils.legacyPreferences(context).edit()
        this.assetPackDownloader = assetPackDownloader
    }

    fun setAppConfig(appConfig: String?, etag: String?, completion: ((Boolean) -> Unit)){

        Assertions.assertMainThread()

        // Listeners run only on success; the completion is posted to the UI thread either way.
        setAppConfigWithoutNotifying(appConfig, etag, { success ->
            if(success){
                updateListeners{ it.onAppConfigUpdated() }
            }
            uiThreadExecutor.execute { completion.invoke(success) }
        } )

    }

    // Sets the config without calling 'onAppConfigUpdated'. Completion is always called,
    // even if no changes are made.
    fun setAppConfigWithoutNotifying(element: String?, etag: String?, completion: ((Boolean) -> Unit)) {

        Assertions.assertMainThread()
        Log.debug {"$element" }

        if(editor == null){
            throw IllegalStateException("This class has not been configured")
        }

        if(assetPackDownloader == null){
            throw IllegalStateException("This class has not been configured")
        }

        // Null is treated as empty: completion(true) with nothing stored.
        var elementFixed = element ?: ""

        if(elementFixed?.isEmpty() == true){
            completion.invoke(true)
            return
        }

        try {
            val json = JSONObject(elementFixed)

            if (LibraryDeployment.isPreview) {
                json.put("server_name", AuthorUtils.previewId)
                val richieAppId = AuthorUtils.richieAppId
                // A null id or the literal string null falls back to a placeholder; the rewritten
                // JSON is what gets stored.
                json.put("richie_app_id", if (richieAppId == null || "null" == richieAppId) "fi.selbenix.maggio.missing.richieappid" else richieAppId)
                elementFixed = json.toString()
            }

            val assetPackManifestUrl = json.optString("asset_pack_manifest_url").ifNotNullOrBlank()

            var didStartDownload = false
            // With a context, storing waits for migration and a download attempt; config and ETag
            // are saved only if the download succeeds, which is also what completion receives.
            context?.let { context ->
                migrateAssetPackDataIfNeeded(context).alwaysUi {
                    assetPackDownloader?.downloadAssetPack(context, assetPackManifestUrl) { success ->
                        if (success) {
                            editor?.let {
                                it.putString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I", elementFixed)
                                it.putString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG", etag)
                                it.apply()
                            }
                        }

                        completion(success)
                    }
                }
                // Set right after scheduling, so the code below runs only when no context was
                // configured.
                didStartDownload = true
            }

            if (didStartDownload) {
                return
            }

            if (LibraryDeployment.isPreview) {
                editor?.let {
                    it.putString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I", elementFixed)
                    it.putString("fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG", etag)
                    it.apply()
                }

                completion(true)
            } else {
                completion(assetPackManifestUrl == null)
            }

        } catch (exception: JSONException) {
            // Invalid JSON stores nothing and reports false.
            exception.printStackTrace()
            completion.invoke(false)
        }
    }

    /**
     * Runs the callback for each live listener and prunes cleared references under the list's
     * lock; a listener added from inside a callback is not run this round.
     */
    internal fun updateListeners(runnable: ListenerRunnable) {
        val forgottenReferences = mutableListOf<WeakReference<Listener>>()

        synchronized(updateListeners) {
            // We don't modify list while while iterating, but instead copy the value.
            ArrayList(this.updateListeners).forEach { listenerWeakReference: WeakReference<Listener> ->
                val listener = listenerWeakReference.get()
                if (listener != null) {
                    runnable.run(listener)
                } else {
                    forgottenReferences.add(listenerWeakReference) // Mark it for removal.
                }
            }

            if(!forgottenReferences.isEmpty()) {
                Log.debug { "Removing ${forgottenReferences.size} weak references" }
                this.updateListeners.removeAll(forgottenReferences)
            }
        }
    }

    /**
     * A fun interface, so callers such as setAppConfig can pass a lambda.
     */
    internal fun interface ListenerRunnable {
        fun run(listener: Listener)
    }
}
