/*
 * Runnable with a selector and two captured objects: 0 forwards an Orientation to
 * RuleEngine.runSetCurrentOrientation, and any other value passes a list to a static method of
 * News3000ListController.
 */
package fi.selbenix.editions.reader.rendering;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.library.news.News3000ListController;

import java.util.List;

public final /* synthetic */ class RuleEngine$$ExternalSyntheticLambda8 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ RuleEngine$$ExternalSyntheticLambda8(Object obj, int i, Object obj2) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                // When the orientation changed, the re-sort asserts the engine's internal thread,
                // so this must be posted there.
                RuleEngine.runSetCurrentOrientation((RuleEngine) this.f$0, (Orientation) this.f$1);
                return;
            default:
                News3000ListController.$r8$lambda$FrsxgcSTHz_PVB8D33yMf1ZL3lo((News3000ListController) this.f$0, (List) this.f$1);
                return;
        }
    }
}
