/*
 * Fetches the ad list for a book from the AdProvider and downloads those ads into one container
 * directory through the reader's ad loader. startLoadingAds() asks the provider, and a non-empty
 * answer is cut to one entry per identifier and given to a fresh loader, which replaces any
 * earlier one. mAdLoader is the only shared state: it is cleared when its own run finishes, or
 * when cancelAllLoadingAndDeleteContainer() drops it and removes the directory.
 */
package fi.selbenix.booklibraryui.books;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class AdLoader implements fi.selbenix.maggio.reader.loading.AdLoader.Listener {

    @NonNull private final AdProvider mAdProvider;
    @NonNull private final AdManager mAdManager;
    @NonNull private final File mAdContainerDirectory;
    /**
     * Loader for the current run; null before the first run, after its run finishes, after
     * cancelling, or when the directory could not be made.
     */
    @Nullable private fi.selbenix.maggio.reader.loading.AdLoader mAdLoader;

    public AdLoader(@NonNull AdProvider adProvider, @NonNull AdManager adManager, @NonNull File adContainerDirectory) {
        mAdProvider = adProvider;
        mAdManager = adManager;
        mAdContainerDirectory = adContainerDirectory;
    }

    /**
     * Keeps the first ad of each identifier in input order; e.g. identifiers A, B, A give A, B.
     * Each ad is compared with every kept ad, so the cost grows with the square of the list
     * length.
     */
    private static List<RichieAd> filterToUniqueAds(List<RichieAd> adPlacements) {
        List<RichieAd> uniqueAds = new ArrayList<>();
        boolean isUnique;
        for (RichieAd ad : adPlacements) {
            isUnique = true;
            for (RichieAd uniqueAd : uniqueAds) {
                if (uniqueAd.identifier.equals(ad.identifier)) {
                    isUnique = false;
                }
            }
            if (isUnique) {
                uniqueAds.add(ad);
            }
        }
        return uniqueAds;
    }

    private void onDidReceiveAds(List<RichieAd> ads) {
        // An empty answer starts nothing and leaves any running loader in place.
        if (ads.size() > 0) {
            startLoadingAds(filterToUniqueAds(ads));
        }
    }

    private void startLoadingAds(List<RichieAd> ads) {
        // Only one loader is kept; once the old one is replaced, its later onFinished fails the
        // identity check and cannot clear the new one.
        if (mAdLoader != null) {
            mAdLoader.cancel();
            mAdLoader.invalidate();
            mAdLoader = null;
        }

        // If the directory cannot be made, the method returns with no loader, so nothing is loaded
        // for this answer.
        if (!mAdContainerDirectory.exists()) {
            if (!mAdContainerDirectory.mkdirs()) {
                Log.error("Could not create directory for ads: " + mAdContainerDirectory);
                return;
            }
        }

        mAdLoader = new fi.selbenix.maggio.reader.loading.AdLoader(mAdManager);
        mAdLoader.prepareForLoadingAds(mAdContainerDirectory);
        mAdLoader.setListener(this);

        for (RichieAd ad : ads) {
            mAdLoader.queueAd(ad.identifier, ad.url, 0);
        }
        mAdLoader.startLoading();
    }

    public void startLoadingAds() {
        // The provider reports either a list or an exception; a null list is handled as a failure
        // and only logged.
        mAdProvider.adsForBook((ads, exception) -> {
            if (ads != null) {
                AdLoader.this.onDidReceiveAds(ads);
            } else {
                AdLoader.onFailure(exception);
            }
        });
    }

    /**
     * Drops the current loader, then has AdManager remove the whole container, so ads already on
     * disk go as well.
     */
    public void cancelAllLoadingAndDeleteContainer() {
        if (mAdLoader != null) {
            mAdLoader.invalidate();
            mAdLoader = null;
        }

        mAdManager.deleteContainer(mAdContainerDirectory);
    }

    private static void onFailure(Exception e) {
        Log.warn("Fetching ad placements failed with exception: " + e);
    }

    /**
     * Per-ad events and progress are not used; only onFinished changes state.
     */
    @Override public void onAdLoaded(fi.selbenix.maggio.reader.loading.AdLoader loader, String adId) { }
    @Override public void onAdLoadFailed(fi.selbenix.maggio.reader.loading.AdLoader loader, String adId) { }
    @Override public void onDownloadProgress(fi.selbenix.maggio.reader.loading.AdLoader loader, long receivedBytes, long expectedTotalBytes) { }

    @Override
    public void onFinished(fi.selbenix.maggio.reader.loading.AdLoader loader, boolean isSuccess) {
        // A finish from a loader that was already replaced belongs to an older run and must not
        // clear the current one.
        if (loader != mAdLoader) {
            return;
        }

        if (mAdLoader != null) {
            mAdLoader.invalidate();
            mAdLoader = null;
        }
    }

}
