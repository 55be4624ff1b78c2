/*
 * Starts and stops the wrapped media browser service as a foreground service. start sends the
 * service an intent aimed at its own class. On Android 12 (S) and later the platform may refuse a
 * start from the background; that refusal is caught and reported as false instead of being thrown.
 */
package fi.selbenix.booklibraryui.sharedaudio;

import android.app.ForegroundServiceStartNotAllowedException;
import android.content.Intent;
import android.os.Build;

import androidx.media.MediaBrowserServiceCompat;

import fi.selbenix.common.Log;
import fi.selbenix.common.utils.AndroidVersionUtils;

public final class ForegroundServiceHelper {
    private final MediaBrowserServiceCompat service;

    public ForegroundServiceHelper(MediaBrowserServiceCompat service) {
        this.service = service;
    }

    public final boolean start() {
        Intent intent = new Intent(this.service, this.service.getClass());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                this.service.startForegroundService(intent);
                return true;
            } catch (ForegroundServiceStartNotAllowedException exception) {
                Log.debug(() -> "Cannot start service in background.");
                return false;
            }
        }
        this.service.startForegroundService(intent);
        return true;
    }

    public final void stop(boolean remove) {
        // Delegates to the compat helper, passing remove through unchanged.
        AndroidVersionUtils.stopForegroundCompat(this.service, remove);
    }
}
