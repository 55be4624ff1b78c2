/*
 * Runnable that stores a selector and two captured objects and runs one of two jobs: 0 queues an
 * Operation through RuleEngine.runAddOperation, and any other value tells a media3
 * DrmSessionEventListener that DRM keys were removed, using the dispatcher's window index and
 * media period.
 */
package fi.selbenix.editions.reader.rendering;

import androidx.media3.exoplayer.drm.DrmSessionEventListener;

public final /* synthetic */ class RuleEngine$$ExternalSyntheticLambda11 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ RuleEngine$$ExternalSyntheticLambda11(Object obj, int i, Object obj2) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                // addOperationInternal asserts the internal thread, so this must be posted there.
                RuleEngine.runAddOperation((RuleEngine) this.f$0, (Operation) this.f$1);
                return;
            default: {
                DrmSessionEventListener.EventDispatcher eventDispatcher = (DrmSessionEventListener.EventDispatcher) this.f$0;
                int i = eventDispatcher.windowIndex;
                ((DrmSessionEventListener) this.f$1).onDrmKeysRemoved(i, eventDispatcher.mediaPeriodId);
                return;
            }
        }
    }
}
