package fi.selbenix.editions.reader.rendering;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Orientation;

/**
 * One unit of reader rendering work for a page of an issue, scheduled by {@link RuleEngine}. The
 * engine orders operations by their orientation, page index and intra-page priority, runs them one
 * at a time on its operations thread and skips those cancelled before they start.
 */
public abstract class Operation {
    /** The issue an operation renders for. */
    public interface Issue {
        /** True when the issue is shown as two-page spreads in landscape. */
        boolean usesSpreadLayout();
    }

    /** The page an operation renders. */
    public interface Page {
        /** The ad shown on this page, or null for an editorial page. */
        @Nullable String getAdID();
    }

    @NonNull private final String mIssueID;
    @NonNull private final Issue mIssue;
    @NonNull private final Page mPage;
    @NonNull private final Orientation mOrientation;
    private final int mPageIndex;
    private final int mIntraPagePriority;
    private volatile boolean mCancelled;

    /**
     * @param intraPagePriority order among the operations of one page; lower runs first
     */
    protected Operation(@NonNull String issueID, @NonNull Issue issue, @NonNull Page page,
            @NonNull Orientation orientation, int pageIndex, int intraPagePriority) {
        mIssueID = issueID;
        mIssue = issue;
        mPage = page;
        mOrientation = orientation;
        mPageIndex = pageIndex;
        mIntraPagePriority = intraPagePriority;
    }

    /** Does the work. Called on the rule engine's operations thread, unless cancelled first. */
    public abstract void run();

    /** Marks the operation cancelled; one that has not started yet will not run. */
    public void cancel() {
        mCancelled = true;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    @NonNull
    public String getIssueID() {
        return mIssueID;
    }

    @NonNull
    public Issue getIssue() {
        return mIssue;
    }

    @NonNull
    public Page getPage() {
        return mPage;
    }

    @NonNull
    public Orientation getOrientation() {
        return mOrientation;
    }

    public int getPageIndex() {
        return mPageIndex;
    }

    public int getIntraPagePriority() {
        return mIntraPagePriority;
    }
}
