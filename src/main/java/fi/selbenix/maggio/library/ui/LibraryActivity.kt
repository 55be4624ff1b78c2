/*
 * Hosts the library screen. onCreate checks for the async provider, picks a layout from the app
 * config, passes system-bar insets to a view model and to the shared window-insets holder, then
 * builds and initializes a LibraryActivityController. Later lifecycle calls go to that controller.
 * onDestroy disposes the shared dispose bag, tears down the controller and clears the insets. Back
 * presses go to the books controller first, and goToTab shows a tab without needing an activity
 * instance.
 */
package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.AsyncProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.StandaloneViewModel
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.startLaunchActivityIfNeeded
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.util.InsetsViewModel
import fi.selbenix.maggio.library.util.UIUtils
import fi.selbenix.rxjava.disposables.CompositeDisposable

class LibraryActivity : OrientationControlActivity() {
    /**
     * Set only after onCreate passes its checks, so later callbacks reach it through safe calls
     * and skip it when setup was cut short.
     */
    private var mController: LibraryActivityController? = null

    private val mNotificationsManager = Provider.static.notificationsManager
    /**
     * Handed to the controller, so its subscriptions share this bag and are all disposed in
     * onDestroy.
     */
    private val mDisposeBag = CompositeDisposable()
    private val mScreenTracker: ScreenTracker = Provider.static.screenTracker

    // Null is checked in onCreate(), which finishes the activity.
    private val mProvider: AsyncProvider? = Provider.async

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mScreenTracker.currentScreenChanged("ReturnToFrontSection")
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        val controller = BooksGateway.bookLibraryController()
        // A null controller, or one that returns false, falls through to the default back
        // handling.
        if (controller != null && controller.handleBackPressed()) {
            Log.debug("Books intercepted back button press")
            return
        }
        super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Log.verbose("onConfigurationChanged")
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        startLaunchActivityIfNeeded(this, savedInstanceState)
        // Passing null instead of savedInstanceState means nothing saved is restored here. This
        // matches onSaveInstanceState, which writes nothing.
        super.onCreate(null)
        hideActionBar()
        if (mProvider == null) {
            finish()
            return
        }
        // Anything earlier in this method that ended the activity stops setup here, before any
        // layout or controller exists.
        if (isFinishing) {
            return
        }

        // The config's menu navigation lists the tabs in a drawer instead of the bottom bar.
        val menu = Provider.static.userProfile.appConfig?.navigationMode == NavigationMode.MENU
        setContentView(if (menu) R.layout.m_activity_library_menu else R.layout.m_activity_library)

        val model = ViewModelProvider(this).get(InsetsViewModel::class)
        UIUtils.getSystemBarInsets(findViewById(R.id.m_library_content_view)) { insets, systemInsets ->
            model.setInsets(systemInsets)
            Provider.windowInsets.update(this@LibraryActivity, insets)
        }

        // The controller wires the library: presenters, tabs, navigation and books.
        mController = LibraryActivityController(
            this,
            mProvider,
            lifecycleScope,
            supportFragmentManager,
            mDisposeBag,
            ViewModelProvider(this).get(StandaloneViewModel::class),
            mNotificationsManager,
        ).also { it.init() }
    }

    override fun onDestroy() {
        mDisposeBag.dispose()
        mController?.let {
            it.onDestroy()
            mController = null
        }
        // This is the same InsetsViewModel instance that onCreate filled, taken from this
        // activity's view model store.
        ViewModelProvider(this).get(InsetsViewModel::class).clear()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // When the activity is closing, the intent is not passed on to the controller.
        if (!isFinishing) {
            mController?.onResume(intent)
        }
    }

    /**
     * The super call is left out on purpose, so the outState bundle stays empty.
     */
    @SuppressLint("MissingSuperCall")
    override fun onSaveInstanceState(outState: Bundle) {
        // Don't save any state
    }

    companion object {
        @JvmStatic
        fun goToTab(tab: String) {
            // Each call gets its own bag. The subscription disposes it after the first controller
            // it receives, so nothing keeps listening.
            val disposeBag = CompositeDisposable()

            // Waits until the library view controller is available
            disposeBag.add(
                Provider.libraryViewController.single.subscribe { controller, _ ->
                    controller?.showTab(tab)
                    // to drop the reference to the subscription in the dispose bag
                    disposeBag.dispose()
                }
            )
        }
    }
}
