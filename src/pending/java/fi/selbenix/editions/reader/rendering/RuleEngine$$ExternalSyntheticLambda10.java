/*
 * Runnable that stores a selector and two captured objects and, when run, does one of two
 * unrelated jobs chosen by the selector: 0 passes a RuleEngine and an issue ID to
 * RuleEngine.runDownloadBegan, and any other value reports a released DRM session to a media3
 * DrmSessionEventListener.
 */
package fi.selbenix.editions.reader.rendering;

import androidx.media3.exoplayer.drm.DrmSessionEventListener;

public final /* synthetic */ class RuleEngine$$ExternalSyntheticLambda10 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ RuleEngine$$ExternalSyntheticLambda10(Object obj, int i, Object obj2) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                // runDownloadBegan does not post, so this must run on the engine's internal
                // thread, where reprioritizeIssues asserts it.
                RuleEngine.runDownloadBegan((RuleEngine) this.f$0, (String) this.f$1);
                return;
            default: {
                DrmSessionEventListener.EventDispatcher eventDispatcher = (DrmSessionEventListener.EventDispatcher) this.f$0;
                int i = eventDispatcher.windowIndex;
                ((DrmSessionEventListener) this.f$1).onDrmSessionReleased(i, eventDispatcher.mediaPeriodId);
                return;
            }
        }
    }
}
