package fi.selbenix.maggio.library.ui

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's screens: phones stay in portrait, tablets (smallest width 600dp and up)
 * follow the sensor.
 */
open class OrientationControlActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = if (resources.configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /** The app draws its own top bar; the window's action bar is never shown. */
    protected fun hideActionBar() {
        supportActionBar?.hide()
    }

    private companion object {
        const val TABLET_MIN_WIDTH_DP = 600
    }
}
