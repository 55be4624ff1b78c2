package fi.selbenix.maggio.reader.loading;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.AdManager;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads a set of ads into one container folder with the {@link AdManager}: the ads are queued
 * ({@link #queueAd}), then {@link #startLoading} loads those not loaded yet. The listener hears of
 * each ad, of the progress (in ads, not bytes: the ad service tells no sizes) and, once every ad
 * has loaded or failed, of the end (a success when all loaded). Used on the main thread.
 */
public class AdLoader extends AdManager.PersistentListener {

    public interface Listener {
        void onAdLoaded(AdLoader loader, String adId);

        void onAdLoadFailed(AdLoader loader, String adId);

        void onDownloadProgress(AdLoader loader, long receivedBytes, long expectedTotalBytes);

        void onFinished(AdLoader loader, boolean isSuccess);
    }

    private static final class QueuedAd {
        final String identifier;
        final URL url;
        final int priority;

        QueuedAd(String identifier, URL url, int priority) {
            this.identifier = identifier;
            this.url = url;
            this.priority = priority;
        }
    }

    @NonNull private final AdManager mAdManager;
    private final List<QueuedAd> mQueue = new ArrayList<>();
    private final Set<String> mLoading = new LinkedHashSet<>();
    @Nullable private File mContainerDirectory;
    @Nullable private Listener mListener;
    private boolean mInvalidated;
    private int mFinishedCount;
    private boolean mAllLoaded = true;
    private int mExpectedCount;

    public AdLoader(@NonNull AdManager adManager) {
        mAdManager = adManager;
    }

    /** The folder the ads are loaded into. */
    public void prepareForLoadingAds(@NonNull File containerDirectory) {
        mContainerDirectory = containerDirectory;
    }

    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    public void queueAd(@NonNull String identifier, @NonNull URL url, int priority) {
        mQueue.add(new QueuedAd(identifier, url, priority));
    }

    public void startLoading() {
        File container = mContainerDirectory;
        if (mInvalidated || container == null) {
            return;
        }
        mAdManager.addPersistentListener(this);
        List<QueuedAd> queue = new ArrayList<>(mQueue);
        mQueue.clear();
        mExpectedCount = queue.size();
        for (QueuedAd ad : queue) {
            if (mAdManager.hasLoadedAd(ad.identifier, container)) {
                onAdDone(ad.identifier, true);
            } else if (mLoading.add(ad.identifier)) {
                mAdManager.loadAd(ad.identifier, ad.url, ad.priority, container);
            }
        }
        if (mLoading.isEmpty()) {
            finish();
        }
    }

    /** Stops hearing of the queued loads; the ads that finish loading stay in the folder. */
    public void cancel() {
        mQueue.clear();
        mLoading.clear();
        mAdManager.removePersistentListener(this);
    }

    /** Ends the loader: its listener hears nothing more. */
    public void invalidate() {
        mInvalidated = true;
        mListener = null;
        cancel();
    }

    @Override
    public void onLoaded(@NonNull String identifier, @NonNull File containerDir) {
        if (containerDir.equals(mContainerDirectory) && mLoading.remove(identifier)) {
            onAdDone(identifier, true);
            if (mLoading.isEmpty()) finish();
        }
    }

    @Override
    public void onLoadFailed(@NonNull String identifier, @NonNull File containerDir) {
        if (containerDir.equals(mContainerDirectory) && mLoading.remove(identifier)) {
            onAdDone(identifier, false);
            if (mLoading.isEmpty()) finish();
        }
    }

    private void onAdDone(String identifier, boolean loaded) {
        mFinishedCount++;
        mAllLoaded &= loaded;
        Listener listener = mListener;
        if (listener == null) return;
        if (loaded) {
            listener.onAdLoaded(this, identifier);
        } else {
            listener.onAdLoadFailed(this, identifier);
        }
        listener.onDownloadProgress(this, mFinishedCount, mExpectedCount);
    }

    private void finish() {
        mAdManager.removePersistentListener(this);
        Listener listener = mListener;
        if (listener != null) {
            listener.onFinished(this, mAllLoaded);
        }
    }
}
