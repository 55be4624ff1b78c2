/*
 * Holds a shared constant: a fifteen-second skip step, converted to 15000 milliseconds.
 */
package fi.selbenix.booklibraryui.liveaudio;

import java.util.concurrent.TimeUnit;

public final class LiveAudioMediaPlayerKt {
    // Skip step, in milliseconds.
    static final long SKIP_DURATION = TimeUnit.SECONDS.toMillis(15);
}
