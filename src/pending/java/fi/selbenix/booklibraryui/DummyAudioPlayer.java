/*
 * BaseAudioPlayer that plays nothing: pause, stop and togglePlay only log a debug message, and
 * isPlaying stays false.
 */
package fi.selbenix.booklibraryui;

import fi.selbenix.booklibraryui.sharedaudio.BaseAudioPlayer;
import fi.selbenix.common.Log;

public final class DummyAudioPlayer implements BaseAudioPlayer {
    /**
     * Never assigned in this class, so it stays false.
     */
    private boolean isPlaying;

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    @Override
    public void pause() {
        Log.debug(new DummyAudioPlayer$$ExternalSyntheticLambda2());
    }

    @Override
    public void stop() {
        Log.debug(new DummyAudioPlayer$$ExternalSyntheticLambda0());
    }

    @Override
    public void togglePlay() {
        Log.debug(new DummyAudioPlayer$$ExternalSyntheticLambda1(0));
    }
}
