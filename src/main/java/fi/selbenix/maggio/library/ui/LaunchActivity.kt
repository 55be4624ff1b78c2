package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.StandaloneState
import fi.selbenix.maggio.library.standalone.R
import kotlinx.coroutines.launch

/**
 * The launcher screen. It waits until the application has an app instance for the current app
 * config (StandaloneState), then opens the library. While the config cannot be had it shows the
 * launch error code; the application keeps retrying and the screen moves on once a retry succeeds.
 * The extras it was started with (a tapped notification's article id or URL) go on to the
 * library, which reads them through [intentWithExtras].
 */
class LaunchActivity : OrientationControlActivity() {
    private lateinit var progressView: ProgressBar
    private lateinit var errorView: TextView
    private var libraryOpened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        hideActionBar()
        setContentView(R.layout.m_activity_launch)
        progressView = findViewById(R.id.m_launch_progress)
        errorView = findViewById(R.id.m_launch_error)

        val standaloneState = Provider.static.standaloneState
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                standaloneState.state.collect { show(it) }
            }
        }
    }

    private fun show(state: StandaloneState.State) {
        when (state) {
            StandaloneState.State.WaitingForAppConfig -> {
                progressView.visibility = View.VISIBLE
                errorView.visibility = View.GONE
            }
            is StandaloneState.State.LaunchFailed -> {
                // The application retries on its own; the spinner stays while it does.
                progressView.visibility = View.VISIBLE
                errorView.visibility = View.VISIBLE
                errorView.text = getString(R.string.m_launch_error, state.errorCode)
            }
            StandaloneState.State.SdCardMissing -> {
                progressView.visibility = View.GONE
                errorView.visibility = View.VISIBLE
                errorView.text = getString(R.string.m_launch_error_sd_card_missing)
            }
            is StandaloneState.State.Ready -> openLibrary()
        }
    }

    private fun openLibrary() {
        if (libraryOpened) return
        libraryOpened = true
        val libraryIntent = Intent(this, LibraryActivity::class.java)
        intent.extras?.let { libraryIntent.putExtra(EXTRA_LAUNCH_EXTRAS, it) }
        intent.data?.let { libraryIntent.data = it }
        startActivity(libraryIntent)
        finish()
    }

    internal companion object {
        /** The extras LaunchActivity was started with, carried as one bundle to the library. */
        const val EXTRA_LAUNCH_EXTRAS = "fi.selbenix.maggio.library.ui.LaunchActivity.EXTRAS"
    }
}

/**
 * The intent the library checks for a notification or link: [intent] with the extras the launch
 * screen was started with (carried under [LaunchActivity.EXTRA_LAUNCH_EXTRAS]) laid out as its own
 * top-level extras.
 */
fun intentWithExtras(context: Context, intent: Intent): Intent {
    val launchExtras = intent.getBundleExtra(LaunchActivity.EXTRA_LAUNCH_EXTRAS) ?: return intent
    // The app's classes are needed to read values the extras may hold.
    launchExtras.classLoader = context.classLoader
    return Intent(intent).apply {
        removeExtra(LaunchActivity.EXTRA_LAUNCH_EXTRAS)
        putExtras(launchExtras)
    }
}
