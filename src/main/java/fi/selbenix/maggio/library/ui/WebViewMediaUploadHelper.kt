package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import fi.selbenix.common.Log

/**
 * File uploads from a web view hosted by [fragment]: a page's file input opens the system picker
 * and the picked files go back to the page. Build it while the fragment is being created (as a
 * property), so the result launcher is registered in time.
 */
class WebViewMediaUploadHelper(private val fragment: Fragment) {
    private var pendingCallback: ValueCallback<Array<Uri>>? = null

    private val launcher = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uris = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        // The page must always get an answer, or its file input stops working: null on cancel.
        pendingCallback?.onReceiveValue(if (result.resultCode == Activity.RESULT_OK) uris else null)
        pendingCallback = null
    }

    /** For WebChromeClient.onShowFileChooser; true when the picker was opened. */
    fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams,
    ): Boolean {
        // A picker still open is answered with nothing before the new one replaces it.
        pendingCallback?.onReceiveValue(null)
        pendingCallback = filePathCallback
        return try {
            launcher.launch(fileChooserParams.createIntent())
            true
        } catch (e: Exception) {
            Log.warn("Cannot open the file chooser: $e")
            pendingCallback = null
            false
        }
    }
}
