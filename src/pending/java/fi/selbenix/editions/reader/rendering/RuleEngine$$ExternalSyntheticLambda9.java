/*
 * Runnable with a selector and two captured objects: 0 reports a finished Operation through
 * RuleEngine.runOperationDidFinish, and any other value passes a NewsFeed to a static method of
 * News3000ListController.
 */
package fi.selbenix.editions.reader.rendering;

import fi.selbenix.maggio.library.news.News3000ListController;
import fi.selbenix.maggio.library.news.NewsFeed;

public final /* synthetic */ class RuleEngine$$ExternalSyntheticLambda9 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ RuleEngine$$ExternalSyntheticLambda9(Object obj, int i, Object obj2) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                // Frees the execution slot and starts the next operation; startNextOperation
                // asserts the internal thread.
                RuleEngine.runOperationDidFinish((RuleEngine) this.f$0, (Operation) this.f$1);
                return;
            default:
                News3000ListController.$r8$lambda$5Pwh7oPNB98881ZdjR6sgIRMJG8((News3000ListController) this.f$0,
                        (NewsFeed) this.f$1);
                return;
        }
    }
}
