/*
 * Log message whose text depends on classId: 0 gives the dummy player's fixed text, and any other
 * value gives the text returned by LiveAudioMediaPlayer. DummyAudioPlayer.togglePlay uses 0.
 */
package fi.selbenix.booklibraryui;

import fi.selbenix.booklibraryui.liveaudio.LiveAudioMediaPlayer;
import fi.selbenix.common.Log;

public final class DummyAudioPlayer$$ExternalSyntheticLambda1 implements Log.LogMessage {
    public final int classId;

    public DummyAudioPlayer$$ExternalSyntheticLambda1(int classId) {
        this.classId = classId;
    }

    @Override
    public final String message() {
        switch (classId) {
            case 0:
                return "No functionality in the dummy player.";
            default:
                return LiveAudioMediaPlayer.$r8$lambda$4_0mfEzX_YuYppfS_GcA32frZc8();
        }
    }
}
