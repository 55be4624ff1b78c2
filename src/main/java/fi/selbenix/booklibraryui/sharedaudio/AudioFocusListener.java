/*
 * Translates audio focus events into player actions through three owner-supplied callbacks: play,
 * a transient pause and a full focus pause. focusLossReason records the current loss, and null
 * means focus is held. resumeOnFocusRegain records whether a transient pause asked to resume
 * later. A loss that arrives while focus is already lost is ignored. A gain that will resume
 * clears the loss and calls play if a resume is pending. onDidGetFocus resets both fields without
 * playing.
 */
package fi.selbenix.booklibraryui.sharedaudio;

import fi.selbenix.common.Log;
import fi.selbenix.common.audio.AudioPlayerFocusManager;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class AudioFocusListener implements AudioPlayerFocusManager.Listener {
    private AudioPlayerFocusManager.LossReason focusLossReason;
    private final Function0<Unit> focusPause;
    private final Function0<Boolean> play;
    private boolean resumeOnFocusRegain;
    private final Function1<? super Function1<? super Boolean, Unit>, Unit> transientPause;

    public AudioFocusListener(Function0<Boolean> play, Function1<? super Function1<? super Boolean, Unit>, Unit> transientPause, Function0<Unit> focusPause) {
        this.play = play;
        this.transientPause = transientPause;
        this.focusPause = focusPause;
    }

    private final boolean getHasFocus() {
        return this.focusLossReason == null;
    }

    @Override
    public void onDidGainFocus(boolean willResume) {
        Log.debug(() -> "Focus granted: " + willResume);
        // A grant that will not resume changes nothing.
        if (!willResume) {
            Log.debug(() -> "Cannot play.");
            return;
        }
        this.focusLossReason = null;
        Log.debug(() -> "Will try to resume: " + this.resumeOnFocusRegain);
        // The flag is cleared only when play reports success, so after a failed play it stays set
        // and a later regain tries again.
        if (this.resumeOnFocusRegain && this.play.invoke().booleanValue()) {
            this.resumeOnFocusRegain = false;
        }
    }

    @Override
    public void onDidGetFocus() {
        Log.debug(() -> "Did get focus");
        this.resumeOnFocusRegain = false;
        this.focusLossReason = null;
    }

    @Override
    public void onDidLoseFocus(final AudioPlayerFocusManager.LossReason reason) {
        Log.debug(() -> String.valueOf(reason));
        if (!getHasFocus()) {
            Log.debug(() -> "Not handling focus loss when we already don't have focus");
            return;
        }
        switch (reason) {
            case PHONE_RING:
            case PHONE_OFFHOOK:
            case FOCUS_TRANSIENT:
                // The pause handler reports whether playback should resume once focus returns.
                this.transientPause.invoke(new Function1<Boolean, Unit>() {
                    @Override
                    public Unit invoke(Boolean resume) {
                        AudioFocusListener.this.resumeOnFocusRegain = resume;
                        return Unit.INSTANCE;
                    }
                });
                break;
            case FOCUS:
                // A permanent loss never resumes, so any resume request pending from an earlier
                // transient pause is dropped.
                this.resumeOnFocusRegain = false;
                this.focusPause.invoke();
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        // The reason is recorded after the handlers run, so later losses are ignored until a
        // resuming gain or onDidGetFocus clears it.
        this.focusLossReason = reason;
    }
}
