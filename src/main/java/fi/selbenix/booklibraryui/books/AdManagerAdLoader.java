/*
 * Loads single ads into one container directory through AdManager and reports each result to
 * callers through Completion callbacks. The object registers itself as a persistent AdManager
 * listener when built and stays registered until dispose() is called. loadAd() stores callbacks
 * per ad identifier in mCompletions; onLoaded and onLoadFailed, when they concern this container,
 * take the whole list for that identifier and call each entry with true or false.
 */
package fi.selbenix.booklibraryui.books;

import androidx.annotation.NonNull;

import fi.selbenix.ads.AdManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AdManagerAdLoader extends AdManager.PersistentListener {

    public interface Completion {
        void onCompletion(boolean success);
    }

    /**
     * Waiting callbacks per ad identifier; several callers asking for the same ad share one list
     * and all get the same result.
     */
    private final Map<String, List<Completion>> mCompletions = new HashMap<>();
    private final AdManager mAdManager;
    private final File mContainerDir;

    public AdManagerAdLoader(File containerDir, AdManager adManager) {
        mContainerDir = containerDir;
        mAdManager = adManager;
        mAdManager.addPersistentListener(this);
    }

    public void dispose() {
        mAdManager.removePersistentListener(this);
    }

    public boolean isAdLoaded(@NonNull RichieAd ad) {
        return mAdManager.hasLoadedAd(ad.identifier, mContainerDir);
    }

    /**
     * An ad already on disk completes at once, on the calling thread, without touching
     * mCompletions.
     */
    public void loadAd(@NonNull RichieAd ad, Completion completion) {
        if (isAdLoaded(ad)) {
            completion.onCompletion(true);
            return;
        }

        mAdManager.loadAd(ad.identifier, ad.url, 0, mContainerDir);
        List<Completion> completions = mCompletions.get(ad.identifier);
        if (completions == null) {
            completions = new ArrayList<>();
            mCompletions.put(ad.identifier, completions);
        }
        completions.add(completion);
    }

    @Override
    public void onLoaded(@NonNull String identifier, @NonNull File containerDir) {
        // Events for another container directory are ignored, leaving their identifiers' callbacks
        // untouched.
        if (!mContainerDir.equals(containerDir)) {
            return;
        }

        final List<Completion> completions = mCompletions.get(identifier);
        if (completions != null && completions.size() > 0) {
            // The list is removed before the callbacks run, so each callback fires at most once
            // and a later loadAd for the same identifier starts a fresh list.
            mCompletions.remove(identifier);
            for (Completion completion : completions) {
                completion.onCompletion(true);
            }
        }
    }

    @Override
    public void onLoadFailed(@NonNull String identifier, @NonNull File containerDir) {
        if (!mContainerDir.equals(containerDir)) {
            return;
        }

        final List<Completion> completions = mCompletions.get(identifier);
        if (completions != null && completions.size() > 0) {
            mCompletions.remove(identifier);
            for (Completion completion : completions) {
                completion.onCompletion(false);
            }
        }
    }
}
