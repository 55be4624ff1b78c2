/*
 * Answers ad placement requests for each book Guid through three tiers: an in-memory CacheEntry
 * map, the persistent per-book store, and the origin provider. adPlacements hands fresh in-memory
 * data to the main-thread executor. Otherwise it queues the completion and, if no fetch is running
 * for that book, checks the persistent store once, falling back to the origin when stored data is
 * missing or stale. Origin results are written back to the persistent store. Every fetch ends in
 * onDidFinishFetch, which clears the updating flag and flushes all queued completions together.
 * mCacheEntries is a plain HashMap with no locking, so adPlacements and the fetch callbacks need
 * to run on one thread.
 */
package fi.selbenix.booklibraryui.books;

import fi.selbenix.common.Guid;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Additional layer of caching for {@link AdPlacement}s.
 * First checks for the fetch date of the data with {@link PerBookAdPlacementsStore}.
 * If the data cached there is still valid, it's used; otherwise, data is loaded
 * from the origin source and then stored in {@link PerBookAdPlacementsStore}.
 * <p>
 * Valid in-memory data is delivered on the main thread executor.
 */
class AdPlacementsStore implements AdPlacementProvider {
  private final AdPlacementProvider mOriginSource;
  private final PerBookAdPlacementsStore mPersistentStore;
  private final long mCacheValidityPeriod;
  private final Executor mMainThreadExecutor;

  /**
   * Holds one entry for each book Guid ever requested; entries are never removed.
   */
  private final Map<Guid, CacheEntry> mCacheEntries = new HashMap<>();

  /**
   * @param originSource The backend to call if data is not available.
   * @param persistentStore The store to get and store data from and to.
   * @param cacheValidityPeriod How long cached data stays valid, in milliseconds.
   */
  public AdPlacementsStore(AdPlacementProvider originSource, PerBookAdPlacementsStore persistentStore, long cacheValidityPeriod, Executor mainThreadExecutor) {
    mOriginSource = originSource;
    mPersistentStore = persistentStore;
    mCacheValidityPeriod = cacheValidityPeriod;
    mMainThreadExecutor = mainThreadExecutor;
  }

  private static void addCompletionToCacheEntry(Completion completion, CacheEntry cacheEntry) {
    if (cacheEntry.waitingCompletions == null) {
      cacheEntry.waitingCompletions = new ArrayList<>();
    }
    cacheEntry.waitingCompletions.add(completion);
  }

  /**
   * Data counts as fresh only when it exists and its age is strictly below the period. For
   * example, with a period of 60000 ms, data fetched 30000 ms ago is valid, while data fetched
   * exactly 60000 ms ago is stale.
   */
  private boolean cacheEntryHasValidData(CacheEntry cacheEntry) {
    long timeSinceLastUpdate = new Date().getTime() - cacheEntry.lastUpdateTime;
    boolean cacheValid = timeSinceLastUpdate < mCacheValidityPeriod;
    boolean hasData = cacheEntry.adPlacements != null;
    return cacheValid && hasData;
  }

  /**
   * The queue is detached before the loop, so a completion that calls adPlacements again starts a
   * new queue instead of being invoked twice. These completions run on whatever thread delivered
   * the fetch result, not on the main-thread executor.
   */
  private static void flushCompletionBlocks(CacheEntry cacheEntry, List<AdPlacement> adPlacements, Exception e) {
    List<Completion> completions = cacheEntry.waitingCompletions;
    cacheEntry.waitingCompletions = null;
    if (completions == null) {
      return;
    }
    for (Completion completion : completions) {
      completion.onCompletion(adPlacements, e);
    }
  }

  private void loadDataFromPersistentStore(Guid urn) {
    mPersistentStore.loadAdPlacements(
        urn,
        (adPlacements, fetchDate, e) -> onDidFinishPersistentStoreFetch(urn, adPlacements, fetchDate, e));
  }

  private void loadFromOriginSource(Guid urn) {
    mOriginSource.adPlacements(urn, (adPlacements, e) -> onDidFinishOriginSourceFetch(urn, adPlacements, e));
  }

  /**
   * On failure, older data already in the entry is preferred and the error is dropped; callers see
   * the error only when the entry has no data at all.
   */
  private static void onDidFailFetchingAdPlacements(CacheEntry cacheEntry, Exception e) {
    if (cacheEntry.adPlacements != null) {
      flushCompletionBlocks(cacheEntry, cacheEntry.adPlacements, null);
    } else {
      flushCompletionBlocks(cacheEntry, null, e);
    }
  }

  private static void onDidFetchAdPlacements(List<AdPlacement> adPlacements, CacheEntry cacheEntry, Exception e) {
    // The timestamp is the current time, so freshly fetched data starts a full validity period.
    cacheEntry.lastUpdateTime = new Date().getTime();
    cacheEntry.adPlacements = adPlacements;
    flushCompletionBlocks(cacheEntry, adPlacements, e);
  }

  private void onDidFinishFetch(Guid urn, List<AdPlacement> adPlacements, Exception e) {
    // The entry always exists here, because adPlacements creates it before any fetch starts.
    CacheEntry cacheEntry = mCacheEntries.get(urn);
    cacheEntry.isUpdating = false;
    if (adPlacements != null) {
      onDidFetchAdPlacements(adPlacements, cacheEntry, e);
    } else {
      onDidFailFetchingAdPlacements(cacheEntry, e);
    }
  }

  private void onDidFinishOriginSourceFetch(Guid urn, List<AdPlacement> adPlacements, Exception e) {
    // Only successful origin results are persisted.
    if (adPlacements != null) {
      mPersistentStore.storeAdPlacements(adPlacements, urn);
    }
    onDidFinishFetch(urn, adPlacements, e);
  }
  private void onDidFinishPersistentStoreFetch(Guid urn, List<AdPlacement> adPlacements, Date fetchDate, Exception e) {
    CacheEntry cacheEntry = mCacheEntries.get(urn);
    // Set first so that later refreshes skip the persistent store and go straight to the origin.
    cacheEntry.hasCheckedPersistentStore = true;
    boolean hasLoadedData = adPlacements != null && fetchDate != null;
    if (!hasLoadedData) {
      loadFromOriginSource(urn);
    } else {
      // Stored data is kept in the entry with its original fetch date even when stale, so it can
      // still be served if the origin fetch then fails.
      cacheEntry.lastUpdateTime = fetchDate.getTime();
      cacheEntry.adPlacements = adPlacements;
      if (cacheEntryHasValidData(cacheEntry)) {
        onDidFinishFetch(urn, adPlacements, e);
      } else {
        loadFromOriginSource(urn);
      }
    }
  }

  @Override
  public void adPlacements(Guid urn, Completion completion) {
    CacheEntry cacheEntry = mCacheEntries.get(urn);
    if (cacheEntry == null) {
      cacheEntry = new CacheEntry();
      mCacheEntries.put(urn, cacheEntry);
    }
    if (cacheEntryHasValidData(cacheEntry)) {
      // The list is read into a local before posting, so the completion receives the data as it
      // was at this call.
      List<AdPlacement> adPlacements = cacheEntry.adPlacements;
      mMainThreadExecutor.execute(() -> {
        completion.onCompletion(adPlacements, null);
      });
    } else {
      addCompletionToCacheEntry(completion, cacheEntry);
      // A fetch for this book is already running; this completion will be flushed with that
      // fetch's result.
      if (cacheEntry.isUpdating) {
        return;
      }
      cacheEntry.isUpdating = true;
      if (!cacheEntry.hasCheckedPersistentStore) {
        loadDataFromPersistentStore(urn);
      } else {
        loadFromOriginSource(urn);
      }
    }
  }

  public static class CacheEntry {
    private List<AdPlacement> adPlacements;
    private long lastUpdateTime;
    private boolean isUpdating;
    private boolean hasCheckedPersistentStore;
    private List<Completion> waitingCompletions;

    private CacheEntry() {
    }
  }
}
