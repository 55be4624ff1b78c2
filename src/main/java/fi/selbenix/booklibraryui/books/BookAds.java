package fi.selbenix.booklibraryui.books;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Guid;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The ads of one EPUB book for the reader: the book's ad placements ({@link AdPlacementProvider})
 * placed in its table of contents ({@link AdPositionConverter}), loaded ahead into the book's ad
 * folder ({@link AdLoader}), and the views that show them ({@link AdViewContainerView}). Made by
 * {@link Library#bookAds}. Used on the main thread.
 */
public final class BookAds {

  /**
   * An ad of the book and where it shows: as a page of its own at {@link #positionMarker} (where a
   * chapter starts, or past the end of the book).
   */
  public static final class Slot {
    @NonNull public final PositionMarker positionMarker;
    @NonNull final RichieAd ad;

    Slot(@NonNull PositionMarker positionMarker, @NonNull RichieAd ad) {
      this.positionMarker = positionMarker;
      this.ad = ad;
    }
  }

  public interface Listener {
    /** The book's ads, in the order of its placements; empty when it has none or they could not be had. */
    void onAdsPlaced(@NonNull List<Slot> slots);
  }

  @NonNull private final Guid mGuid;
  @NonNull private final AdPlacementProvider mAdPlacementProvider;
  @NonNull private final AdManager mAdManager;
  @NonNull private final File mContainerDirectory;
  @NonNull private final RichieAdsAdProvider mAdProvider;
  @NonNull private final AdLoader mAdLoader;

  BookAds(@NonNull Guid guid, @NonNull AdPlacementProvider adPlacementProvider, @NonNull AdManager adManager, @NonNull File containerDirectory) {
    mGuid = guid;
    mAdPlacementProvider = adPlacementProvider;
    mAdManager = adManager;
    mContainerDirectory = containerDirectory;
    mAdProvider = new RichieAdsAdProvider(guid, adPlacementProvider, adManager, containerDirectory);
    mAdLoader = new AdLoader(mAdProvider, adManager, containerDirectory);
  }

  /** Places the book's ads in {@code toc} for the listener and starts loading them. */
  public void load(@NonNull Toc toc, @NonNull Listener listener) {
    mAdPlacementProvider.adPlacements(mGuid, (adPlacements, e) -> {
      List<Slot> slots = new ArrayList<>();
      if (adPlacements == null) {
        Log.warn("No ad placements for " + mGuid + ": " + e);
      } else {
        for (AdPlacement placement : adPlacements) {
          PositionMarker marker = AdPositionConverter.positionMarker(placement.position, toc);
          if (marker != null) {
            slots.add(new Slot(marker, placement.ad));
          } else {
            Log.warn("No chapter " + placement.position.chapterIdentifier + " in " + mGuid);
          }
        }
      }
      if (!slots.isEmpty()) {
        mAdLoader.startLoadingAds();
      }
      listener.onAdsPlaced(slots);
    });
  }

  /** A view that shows the ad of {@code slot} (loading it first when it is not loaded yet). */
  @NonNull
  public View view(@NonNull Context context, @NonNull Slot slot) {
    return new AdViewContainerView(context, slot.ad, mAdProvider, new AdManagerAdLoader(mContainerDirectory, mAdManager));
  }

  /** Tells the ad {@code view} of {@link #view} that it is on screen now. */
  public static void didAppear(@NonNull View view) {
    ((AdViewContainerView) view).didAppear();
  }

  /** Tells the ad {@code view} of {@link #view} that it left the screen. */
  public static void didDisappear(@NonNull View view) {
    ((AdViewContainerView) view).didDisappear();
  }

  /** Ends the ad {@code view} of {@link #view}. */
  public static void dispose(@NonNull View view) {
    ((AdViewContainerView) view).dispose();
  }
}
