/*
 * Decides which queued rendering operation runs next and keeps all scheduling state on one private
 * background thread. Public methods only post work to that internal handler, and the posted code
 * updates the issue and download lists, re-sorts the per-issue queues and calls
 * startNextOperation. A started operation runs on a second background thread and then posts
 * operationDidFinish back to the internal thread, which frees its slot and starts the next one.
 * Changes to the issue priority list are diffed and posted to the main thread, where weakly held
 * listeners learn which issues' rendering contexts began or ended.
 */
package fi.selbenix.editions.reader.rendering;

import static fi.selbenix.common.Assertions.assertMainThread;
import static fi.selbenix.common.Assertions.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.utils.AndroidVersionUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * RuleEngine schedules the operations of the reader rendering workflow.
 *
 * Every issue has its own operation priority queue (mOperationPriorityQueues). Operations are
 * started issue by issue, in the order of mIssueIDPriorityList:
 *
 *  - Issue being read (mCurrentlyReadingIssueID). While an issue is being read, only its
 *    operations are started. Its queue is ordered by the current orientation and by how far
 *    each page is from the visible pages.
 *  - Downloading issues. Issues whose mandatory pages have not been processed come first. Their
 *    queues are ordered by how far each page is from the first page.
 */
public class RuleEngine {
    /**
     * Serial handler for the bookkeeping; every method that asserts it runs on this looper's
     * thread reads and writes the scheduling fields below without locks.
     */
    @NonNull private final Handler mInternalQueue;
    /**
     * Runs Operation.run one posting at a time, so long work never blocks the bookkeeping thread.
     */
    @NonNull private final Handler mOperationsBackgroundQueue;
    /**
     * Used only to deliver listener callbacks, which assert they run on the main thread.
     */
    @NonNull private final Handler mMainThreadHandler;
    /**
     * Set to 1 in the constructor, so at most one operation executes at any time.
     */
    private final int mMaxConcurrentOperations;

    /**
     * Written only by setCurrentOrientationInternal and read by the reading-issue comparator when
     * it sorts.
     */
    private Orientation mCurrentOrientation;
    /**
     * A private copy made in setVisiblePages; while it is null or empty, the reading issue's queue
     * keeps insertion order.
     */
    private int[] mVisiblePages;

    /**
     * Selects the page distance rule and the page-mode tie break; a change takes effect only at
     * the next re-sort of the reading issue's queue.
     */
    private ViewMode mViewMode;

    /**
     * Touched only on the main thread; weak references let a listener be collected without being
     * removed, and cleared entries are skipped when notifying.
     */
    private final List<WeakReference<IssueRenderingLifecycleListener>> mRenderingLifecycleListeners = new ArrayList<>();
    @Nullable private String mCurrentlyReadingIssueID;
    /**
     * Pending operations per issue, head first; an entry is dropped when its last operation starts
     * or when the issue is removed.
     */
    @NonNull private final HashMap<String, ArrayList<Operation>> mOperationPriorityQueues = new HashMap<>();
    /**
     * Replaced as a whole by reprioritizeIssues; its iteration order is the start order used when
     * no issue is being read.
     */
    @NonNull private LinkedHashSet<String> mIssueIDPriorityList = new LinkedHashSet<>();
    /**
     * Kept in download start order without duplicates, because downloadBeganInternal removes
     * before it appends.
     */
    @NonNull private final ArrayList<String> mDownloadingIssues = new ArrayList<>();
    /**
     * Adds are unchecked, so the same ID can appear more than once; removeIssue strips every copy.
     */
    @NonNull private final ArrayList<String> mIssuesWithMandatoryPagesProcessed = new ArrayList<>();
    /**
     * Execution queue. The rule engine can only process a certain amount of tasks concurrently
     * (mMaxConcurrentOperations).
     */
    @NonNull private final ArrayList<Operation> mExecutingOperations = new ArrayList<>();

    public RuleEngine() {
        // Threads are named after this instance's toString, so each engine's pair can be told
        // apart.
        final HandlerThread internalThread = new HandlerThread(toString() + ".internal");
        internalThread.start();
        mInternalQueue = new Handler(internalThread.getLooper());

        final HandlerThread operationsThread = new HandlerThread(toString() + ".operations");
        operationsThread.start();
        mOperationsBackgroundQueue = new Handler(operationsThread.getLooper());
        mMainThreadHandler = AndroidVersionUtils.mainLooperHandler();

        mMaxConcurrentOperations = 1;

        mViewMode = ViewMode.UNKNOWN;

        // setThreadPriority with only a priority applies to the calling thread, so the call is
        // posted to run on each handler thread itself.
        mInternalQueue.post(() -> Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND));
        mOperationsBackgroundQueue.post(() -> Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND));
    }

    // region entry points for the generated Runnable classes of this package
    public static void runAddOperation(RuleEngine engine, Operation operation) {
        // These static forwards call the private methods directly without posting, so the caller
        // must already be on the internal thread, or on the main thread for
        // runNotifyLifecycleListeners.
        engine.addOperationInternal(operation);
    }

    public static void runDownloadBegan(RuleEngine engine, String issueID) {
        engine.downloadBeganInternal(issueID);
    }

    public static void runNotifyLifecycleListeners(RuleEngine engine, LinkedHashSet<String> addedIssueIDs, LinkedHashSet<String> removedIssueIDs) {
        engine.notifyLifecycleListeners(addedIssueIDs, removedIssueIDs);
    }

    public static void runSetCurrentOrientation(RuleEngine engine, Orientation orientation) {
        engine.setCurrentOrientationInternal(orientation);
    }

    public static void runOperationDidFinish(RuleEngine engine, Operation operation) {
        engine.operationDidFinish(operation);
    }
    // endregion

    // region external API
    public void addOperation(@NonNull Operation operation) {
        // Queueing and any start happen later on the internal thread, so the operation is not yet
        // queued when this returns.
        mInternalQueue.post(() -> addOperationInternal(operation));
    }

    public void addRenderingLifecycleListener(@NonNull IssueRenderingLifecycleListener listener) {
        assertMainThread();
        // Adding the same listener twice stores two references, and it is then notified twice.
        mRenderingLifecycleListeners.add(new WeakReference<IssueRenderingLifecycleListener>(listener));
    }

    public void downloadBegan(@NonNull String issueID) {
        mInternalQueue.post(() -> downloadBeganInternal(issueID));
    }

    public void downloadDidEnd(@NonNull String issueID) {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");
            // The issue leaves the priority list at the next reprioritizeIssues, which reports its
            // context as ended unless it is the reading issue.
            mDownloadingIssues.remove(issueID);
            if (!(mCurrentlyReadingIssueID != null && mCurrentlyReadingIssueID.equals(issueID))) {
                // Cancel the remaining operations unless the issue is being read.
                removeIssue(issueID);
            }

            // Issues are reprioritized before starting, so the next start walks the list without
            // this issue.
            reprioritizeIssues();
            startNextOperation();
        });
    }

    public void mandatoryPagesProcessed(@NonNull String issueID) {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");
            // Moves the issue behind downloading issues still waiting for mandatory pages; nothing
            // is started here, so the new order applies from the next start.
            mIssuesWithMandatoryPagesProcessed.add(issueID);

            reprioritizeIssues();
        });
    }

    public void processingBegan(@NonNull String issueID) {
        // Posted straight to the main thread, so this notification is not ordered with respect to
        // work posted to the internal queue.
        mMainThreadHandler.post(() -> notifyLifecycleListenersRenderingContextDidBeginForIssue(issueID));
    }

    public void removeRenderingLifecycleListener(@NonNull IssueRenderingLifecycleListener listener) {
        assertMainThread();

        WeakReference<IssueRenderingLifecycleListener> weakListener = null;
        for (WeakReference<IssueRenderingLifecycleListener> aWeakListener : mRenderingLifecycleListeners) {
            // Matches by identity, not equals, and only the first matching reference is removed.
            if (listener == aWeakListener.get()) {
                weakListener = aWeakListener;
                break;
            }
        }

        if (weakListener != null) {
            weakListener.clear();
            mRenderingLifecycleListeners.remove(weakListener);
        }
    }

    public void setCurrentOrientation(@NonNull Orientation orientation) {
        mInternalQueue.post(() -> setCurrentOrientationInternal(orientation));
    }

    public void setCurrentlyReadingIssue(@Nullable String issueID) {
        mInternalQueue.post(() -> {
            Log.info("issueID '" + issueID + "'.");

            if (issueID != null) {
                // Marking the reading issue as processed means that, if it is still downloading
                // after reading stops, it sorts into the later download group.
                mIssuesWithMandatoryPagesProcessed.add(issueID);

                // Creates the entry only if absent, so operations already queued for the issue are
                // kept.
                if (mOperationPriorityQueues.get(issueID) == null) {
                    ArrayList<Operation> priorityQueue = new ArrayList<>();
                    mOperationPriorityQueues.put(issueID, priorityQueue);
                }
            } else if (mCurrentlyReadingIssueID != null) {
                // Leaving the reading state cancels the old issue's queued operations unless it is
                // still downloading, in which case they stay and run as background work.
                if (!mDownloadingIssues.contains(mCurrentlyReadingIssueID)) {
                    removeIssue(mCurrentlyReadingIssueID);
                }
            }

            mCurrentlyReadingIssueID = issueID;

            // The issue list and the reading issue's queue are refreshed before startNextOperation
            // picks from them.
            reprioritizeIssues();
            reprioritizeOperationsForCurrentlyReadingIssue();
            startNextOperation();
        });
    }

    public void setViewMode(ViewMode viewMode) {
        mInternalQueue.post(() -> mViewMode = viewMode);
    }

    /**
     * Reprioritize visible pages. This can only be called for the currently reading issue.
     */
    public void setVisiblePages(int[] visiblePages) {
        // Copied on the caller's thread so later changes to the caller's array cannot affect the
        // posted work.
        final int[] visiblePagesCopy = visiblePages.clone();

        mInternalQueue.post(() -> {
            // Checked when the posting runs, not at call time, so a reading issue set by an
            // earlier posting satisfies it.
            assertTrue(mCurrentlyReadingIssueID != null);

            // Builds the log text, for example [4, 5] becomes "[ 4, 5 ]".
            final StringBuilder visiblePagesString = new StringBuilder().append("[ ");
            for (int iteration = 0; iteration < visiblePagesCopy.length; iteration++) {
                if (iteration > 0) {
                    visiblePagesString.append(", ");
                }
                visiblePagesString.append(visiblePagesCopy[iteration]);
            }
            visiblePagesString.append(" ]");

            Log.info("setVisiblePages '" + visiblePagesString + "'.");

            mVisiblePages = visiblePagesCopy;

            // Only re-sorts; nothing is started, so the new order is used at the next start.
            reprioritizeOperationsForCurrentlyReadingIssue();
        });
    }
    // endregion

    // region internal logic
    private void downloadBeganInternal(@NonNull String issueID) {
        Log.info("issueID '" + issueID + "'.");

        // Move the issue to the end of the downloading issues.
        mDownloadingIssues.remove(issueID);
        // Example: with [A, B], a repeated call for A gives [B, A].
        mDownloadingIssues.add(issueID);

        reprioritizeIssues();
    }

    private void setCurrentOrientationInternal(@NonNull Orientation orientation) {
        Log.info("orientation '" + orientation + "'.");
        // A repeated orientation is ignored, so the reading queue is not re-sorted.
        if (mCurrentOrientation == orientation) {
            return;
        }

        mCurrentOrientation = orientation;

        reprioritizeOperationsForCurrentlyReadingIssue();
    }

    private void operationDidFinish(Operation operation) {
        // The slot is freed before picking the next operation; otherwise the capacity check would
        // still count the finished one.
        mExecutingOperations.remove(operation);
        startNextOperation();
    }

    private void addOperationInternal(@NonNull Operation operation) {
        // Reached through the public method's posting or through runAddOperation; this assertion
        // enforces that both end up on the internal thread.
        assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        final String issueID = operation.getIssueID();

        ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);
        if (operations == null) {
            operations = new ArrayList<>();
            mOperationPriorityQueues.put(issueID, operations);
        }

        operations.add(operation);

        // equals is called on the operation's ID, so a null reading issue simply sends the
        // operation to the download ordering.
        if (issueID.equals(mCurrentlyReadingIssueID)) {
            reprioritizeOperationsForCurrentlyReadingIssue();
        } else {
            reprioritizeOperationsForProcessingOrPreparingIssue(issueID);
        }

        // An added operation can start at once if a slot is free and its issue is first in line.
        startNextOperation();
    }

    private void removeIssue(@NonNull String issueID) {
        ArrayList<Operation> operations = mOperationPriorityQueues.get(issueID);
        if (operations != null) {
            // Only queued operations are cancelled; an operation already taken off the queue to
            // run is not reached here.
            for (Operation operation : operations) {
                operation.cancel();
            }
        }

        mOperationPriorityQueues.remove(issueID);
        // removeAll with a singleton drops every duplicate entry, where remove would drop only the
        // first.
        mIssuesWithMandatoryPagesProcessed.removeAll(Collections.singleton(issueID));
    }

    /**
     * Rebuilds the issue priority list and notifies the lifecycle listeners about the issues that
     * were added to or removed from it.
     */
    private void reprioritizeIssues() {
        assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        LinkedHashSet<String> refreshedIssueIDPriorityList = new LinkedHashSet<>();

        // Issue being read
        if (mCurrentlyReadingIssueID != null) {
            refreshedIssueIDPriorityList.add(mCurrentlyReadingIssueID);
        }

        // Downloading
        /**
         * Issues whose mandatory pages have not been processed come before the rest.
         */
        final ArrayList<String> backgroundProcessingDownloadingIssues = new ArrayList<>();
        // Example: no reading issue and downloading [A, B, C] with only B processed gives [A, C,
        // B].
        for (String issueID : mDownloadingIssues) {
            if (mIssuesWithMandatoryPagesProcessed.contains(issueID)) {
                backgroundProcessingDownloadingIssues.add(issueID);
            } else {
                // If the reading issue is also downloading, adding it again leaves it first, as a
                // LinkedHashSet keeps the original position.
                refreshedIssueIDPriorityList.add(issueID);
            }
        }
        refreshedIssueIDPriorityList.addAll(backgroundProcessingDownloadingIssues);

        // The diffs are fresh sets built here, so the posted notification is unaffected by later
        // changes to the priority list.
        final LinkedHashSet<String> addedIssueIDs = new LinkedHashSet<String>(refreshedIssueIDPriorityList);
        addedIssueIDs.removeAll(mIssueIDPriorityList);

        final LinkedHashSet<String> removedIssueIDs = new LinkedHashSet<String>(mIssueIDPriorityList);
        removedIssueIDs.removeAll(refreshedIssueIDPriorityList);

        // Posting only on a change avoids empty main-thread callbacks.
        if (addedIssueIDs.size() > 0 || removedIssueIDs.size() > 0) {
            mMainThreadHandler.post(() -> notifyLifecycleListeners(addedIssueIDs, removedIssueIDs));
        }

        mIssueIDPriorityList = refreshedIssueIDPriorityList;
    }

    private void reprioritizeOperationsForCurrentlyReadingIssue() {
        assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        final ArrayList<Operation> operations = mOperationPriorityQueues.get(mCurrentlyReadingIssueID);
        // Returns early when there is nothing to sort.
        if (operations == null || operations.size() == 0) {
            return;
        }
        // If we have passed in mVisiblePages we need to prioritize them
        if (mVisiblePages == null || mVisiblePages.length == 0) {
            return;
        }

        final Function<Integer> visibleDistanceComputer;
        if (mViewMode == ViewMode.TOC_GRID) {
            visibleDistanceComputer = new Function<Integer>() {
                @Override
                public Integer function(Integer value) {
                    // Example: visible [4, 5, 6] gives page 5 the distance 1, its index in the
                    // array, and page 2 the distance 3 + 2 = 5, so for non-negative pages every
                    // hidden page follows every visible one.
                    int dist = -1;
                    for (int i = 0; i < mVisiblePages.length; ++i) {
                        if (value == mVisiblePages[i]) {
                            dist = i;
                            break;
                        }
                    }

                    if (dist != -1) {
                        return dist;
                    }

                    // Pages that are not visible come after all visible ones.
                    return mVisiblePages.length + value;
                }
            };
        } else {
            visibleDistanceComputer = new Function<Integer>() {
                @Override
                public Integer function(Integer value) {
                    // Example: visible [4, 5] gives page 5 the distance 0, page 7 the distance 2
                    // and page 1 the distance 3.
                    int minDist = Integer.MAX_VALUE;

                    for (int i : mVisiblePages) {
                        if (value == i) {
                            // We are visible
                            return 0;
                        } else {
                            final int dist = Math.abs(i - value);
                            if (dist < minDist) {
                                minDist = dist;
                            }
                        }
                    }

                    return minDist;
                }
            };
        }

        // The comparator reads mCurrentOrientation, mViewMode and mVisiblePages as they are when
        // the sort runs.
        Collections.sort(operations, (left, right) -> {

            // Pages with ads get special handling if the issue uses spread layout
            boolean prioritizeAds = left.getIssue().usesSpreadLayout() && (left.getPage().getAdID() != null || right.getPage().getAdID() != null);

            // Prioritize the current orientation.
            if (left.getOrientation() != right.getOrientation() && ! prioritizeAds) {
                if (left.getOrientation() == mCurrentOrientation) {
                    return -1;
                } else {
                    return 1;
                }
            }

            // For the same page with ads, prioritize landscape.
            if (prioritizeAds && left.getPageIndex() == right.getPageIndex()) {
                // The same orientation on the same ad page is a tie, and the stable sort keeps
                // their relative order.
                if (left.getOrientation() == right.getOrientation()) {
                    return 0;
                } else if (left.getOrientation() == Orientation.LANDSCAPE) {
                    return -1;
                } else {
                    return 1;
                }
            }

            // Prioritize pages where the user is actually looking.
            final int distanceToVisibleA = visibleDistanceComputer.function(left.getPageIndex());
            final int distanceToVisibleB = visibleDistanceComputer.function(right.getPageIndex());

            // Positive when the left page is farther from the visible pages, so nearer pages sort
            // first.
            int result = compare(distanceToVisibleA, distanceToVisibleB);
            /**
             * In page mode, a visible page and its direct neighbour are ordered by their
             * intra-page priority.
             */
            final boolean avoidFlipFlopping = mViewMode == ViewMode.PAGES &&
                    (left.getPageIndex() != right.getPageIndex()) &&
                    (Math.abs(distanceToVisibleA - distanceToVisibleB) == 1) &&
                    (distanceToVisibleA == 0 || distanceToVisibleB == 0);
            // Example in PAGES mode with page 4 visible: operations for pages 4 (distance 0) and 5
            // (distance 1) are ordered by intra-page priority instead of distance, and equal
            // distances are broken the same way in every mode.
            if (result == 0 || (mViewMode == ViewMode.PAGES && avoidFlipFlopping)) {
                result = compare(left.getIntraPagePriority(), right.getIntraPagePriority());
            }

            return result;

        });
    }

    private void reprioritizeOperationsForProcessingOrPreparingIssue(String issueID) {
        assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        final ArrayList<Operation> queueItems = mOperationPriorityQueues.get(issueID);
        if (queueItems != null && queueItems.size() != 0) {

            // The key is the absolute page index, so pages nearer the first page start first:
            // pages 3, 0 and 1 sort to 0, 1, 3, and equal keys keep insertion order because the
            // sort is stable.
            final Function<Integer> comparisonItem = new Function<Integer>() {
                @Override
                public Integer function(Integer value) {
                    if (value == 0) {
                        return 0;
                    } else {
                        return Math.abs(0 - value);
                    }
                }
            };

            Collections.sort(queueItems, (left, right) -> {
                return compare(comparisonItem.function(left.getPageIndex()), comparisonItem.function(right.getPageIndex()));
            });

        }
    }

    private static int compare(int lhs, int rhs) {
        // Only the sign of the difference matters to the sorts.
        return lhs - rhs;
    }

    private void startNextOperation() {
        assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        // With the single slot taken, nothing starts until operationDidFinish frees it.
        if (mExecutingOperations.size() >= mMaxConcurrentOperations) {
            return;
        }

        if (mCurrentlyReadingIssueID != null) {
            startNextOperationForIssue(mCurrentlyReadingIssueID);
            /**
             * While an issue is being read, only its operations are started.
             */
            return;
        }

        // The first issue that actually starts an operation ends the walk; issues whose queues are
        // empty or hold only cancelled operations are passed over.
        for (String orderedIssueID : mIssueIDPriorityList) {
            if (startNextOperationForIssue(orderedIssueID)) {
                return;
            }
        }
    }

    private boolean startNextOperationForIssue(String issueID) {
        assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        final ArrayList<Operation> queueItems = mOperationPriorityQueues.get(issueID);
        if (queueItems == null) {
            return false;
        }
        if (queueItems.size() == 0) {
            return false;
        }

        final int executingBefore = mExecutingOperations.size();
        // Repeats while the head was a cancelled operation that got dropped: [cancelled A, B]
        // drops A and then starts B, and an empty queue ends the loop with no start.
        while (!tryStartingNextOperation(issueID)) {}

        // Counts are compared because tryStartingNextOperation returns true for an empty queue as
        // well as for a start.
        return mExecutingOperations.size() > executingBefore;
    }

    private void startOperation(final Operation operation) {
        mOperationsBackgroundQueue.post(() -> {
            try {
                // Cancellation is checked again because it can happen after the operation was
                // dequeued.
                if (!operation.isCancelled()) {
                    operation.run();
                }
            } catch (final Exception exception) {
                Log.error("Operation failed", exception);
            }

            // Posted back whether the operation ran, was skipped or threw an Exception, so the
            // slot is freed and mExecutingOperations changes only on the internal thread.
            mInternalQueue.post(() -> operationDidFinish(operation));
        });
    }

    /**
     * This method tries to start the execution of the first queued operation.
     *
     * @return false if the first queued operation was cancelled and has been dropped, otherwise
     *         true (also when there are no operations to start)
     */
    private boolean tryStartingNextOperation(String issueID) {
        assertTrue(mInternalQueue.getLooper().getThread() == Thread.currentThread());

        final ArrayList<Operation> queueItems = mOperationPriorityQueues.get(issueID);
        if (queueItems == null) {
            return true;
        }
        if (queueItems.size() == 0) {
            return true;
        }

        final Operation operation = queueItems.get(0);
        // The head is removed before the cancel check, so a cancelled operation is dropped for
        // good.
        queueItems.remove(0);
        if (operation.isCancelled()) {
            // Do not start operation if it has been cancelled.
            return false;
        }
        mExecutingOperations.add(operation);
        // The entry goes only when an operation starts and empties the queue; a queue emptied by
        // dropping a cancelled head stays as an empty list.
        if (queueItems.size() == 0) {
            mOperationPriorityQueues.remove(issueID);
        }
        startOperation(operation);

        return true;
    }

    private void notifyLifecycleListeners(@NonNull LinkedHashSet<String> addedIssueIDs, @NonNull LinkedHashSet<String> removedIssueIDs) {
        // Ended contexts are reported before begun ones.
        for (String issueID : removedIssueIDs) {
            notifyLifecycleListenersRenderingContextDidEndForIssue(issueID);
        }

        for (String issueID : addedIssueIDs) {
            notifyLifecycleListenersRenderingContextDidBeginForIssue(issueID);
        }
    }

    private void notifyLifecycleListenersRenderingContextDidBeginForIssue(@NonNull String issueID) {
        assertMainThread();

        for (WeakReference<IssueRenderingLifecycleListener> weakListener : mRenderingLifecycleListeners) {
            // A collected listener yields null and is skipped.
            final IssueRenderingLifecycleListener listener = weakListener.get();
            if (listener != null) {
                listener.issueRenderingContextDidBeginForIssue(issueID);
            }
        }
    }

    private void notifyLifecycleListenersRenderingContextDidEndForIssue(@NonNull String issueID) {
        assertMainThread();

        for (WeakReference<IssueRenderingLifecycleListener> weakListener : mRenderingLifecycleListeners) {
            final IssueRenderingLifecycleListener listener = weakListener.get();
            if (listener != null) {
                listener.issueRenderingContextDidEndForIssue(issueID);
            }
        }
    }
    // endregion

    public enum ViewMode {
        /**
         * Only PAGES and TOC_GRID change the ordering; UNKNOWN and PAGES_ZOOMED use the
         * nearest-visible-page distance without the page-mode tie break.
         */
        UNKNOWN,
        PAGES,
        PAGES_ZOOMED,
        TOC_GRID
    }

    public static abstract class Function<T> {
        /**
         * Maps a value to one of the same type; here it turns a page index into a sort key.
         */
        public abstract T function(T in);
    }
}
