/*
 * Runnable that holds a selector and three captured objects and does one of two jobs: 0 hands two
 * issue-ID sets to RuleEngine.runNotifyLifecycleListeners, and any other value reads an offline
 * license key set ID from a media3 DrmSession into a Guava SettableFuture. The constructor takes
 * the selector last, unlike the two-object Runnables beside it.
 */
package fi.selbenix.editions.reader.rendering;

import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;

import com.google.common.util.concurrent.SettableFuture;

import java.util.LinkedHashSet;

public final /* synthetic */ class RuleEngine$$ExternalSyntheticLambda7 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;

    public /* synthetic */ RuleEngine$$ExternalSyntheticLambda7(Object obj, Object obj2, Object obj3, int i) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
        this.f$2 = obj3;
    }

    @Override // java.lang.Runnable
    @SuppressWarnings("unchecked")
    public final void run() {
        switch (this.$r8$classId) {
            case 0: {
                // Unchecked casts: the objects must really be string sets, added first and removed
                // second, or iteration later throws ClassCastException; each notification also
                // asserts the main thread.
                LinkedHashSet<String> addedIssueIDs = (LinkedHashSet<String>) this.f$1;
                LinkedHashSet<String> removedIssueIDs = (LinkedHashSet<String>) this.f$2;
                RuleEngine.runNotifyLifecycleListeners((RuleEngine) this.f$0, addedIssueIDs, removedIssueIDs);
                return;
            }
            default: {
                SettableFuture settableFuture = (SettableFuture) this.f$1;
                DrmSession drmSession = (DrmSession) this.f$2;
                DrmSessionEventListener.EventDispatcher eventDispatcher = ((OfflineLicenseHelper) this.f$0).eventDispatcher;
                try {
                    // Success and failure both complete the future, and the finally block releases
                    // the session either way through the helper's event dispatcher.
                    settableFuture.set(drmSession.getOfflineLicenseKeySetId());
                } catch (Throwable th) {
                    settableFuture.setException(th);
                } finally {
                    drmSession.release(eventDispatcher);
                }
                return;
            }
        }
    }
}
