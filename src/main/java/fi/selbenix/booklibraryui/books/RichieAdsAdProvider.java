package fi.selbenix.booklibraryui.books;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.Ad;
import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Guid;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The ads of the book {@code guid} from the ad service: those its ad placements name, loaded by
 * the {@link AdManager} into the book's ad container folder.
 */
class RichieAdsAdProvider implements AdProvider {
  @NonNull private final Guid mGuid;
  @NonNull private final AdPlacementProvider mAdPlacementProvider;
  @NonNull private final AdManager mAdManager;
  @NonNull private final File mContainerDirectory;

  public RichieAdsAdProvider(@NonNull Guid guid, @NonNull AdPlacementProvider adPlacementProvider, @NonNull AdManager adManager, @NonNull File containerDirectory) {
    mGuid = guid;
    mAdPlacementProvider = adPlacementProvider;
    mAdManager = adManager;
    mContainerDirectory = containerDirectory;
  }

  @Override
  public void adsForBook(@NonNull AdsCompletion completion) {
    mAdPlacementProvider.adPlacements(mGuid, (adPlacements, e) -> {
      if (adPlacements == null) {
        completion.onCompletion(null, e);
        return;
      }
      List<RichieAd> ads = new ArrayList<>();
      for (AdPlacement placement : adPlacements) {
        ads.add(placement.ad);
      }
      completion.onCompletion(ads, null);
    });
  }

  /** The loaded ad service ad of {@code ad}, or null while it is not loaded. */
  @Nullable
  public Ad getAd(@NonNull RichieAd ad) {
    return mAdManager.getAd(ad.identifier, mContainerDirectory);
  }
}
