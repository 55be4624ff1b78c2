/*
 * Shows one ad inside a centered LinearLayout. It builds the AdView at once when the loader
 * already has the ad, and otherwise shows a spinner and loads it. didAppear and didDisappear are
 * recorded in mIsVisible and forwarded to the AdView when one exists, so an ad that finishes
 * loading while on screen is still told it appeared. dispose marks the view so late load results
 * are ignored, then releases the AdView and the loader.
 */
package fi.selbenix.booklibraryui.books;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import fi.selbenix.ads.Ad;
import fi.selbenix.ads.AdView;
import fi.selbenix.common.Log;

/**
 * Loads and displays ad in a {@link AdView}, and shows a loading indicator while the ad is loading.
 */
@SuppressLint("ViewConstructor")
class AdViewContainerView extends LinearLayout {
  private boolean mIsVisible;
  private boolean mIsLoading;
  private boolean mIsDisposed;

  private ProgressBar mProgressBar;
  private final RichieAd mRichieAd;
  private final AdManagerAdLoader mAdManagerAdLoader;
  private final RichieAdsAdProvider mAdProvider;
  private AdView mAdView;

  public AdViewContainerView(Context context, RichieAd ad, RichieAdsAdProvider adProvider, AdManagerAdLoader adManagerAdLoader) {
    super(context);
    setGravity(Gravity.CENTER);
    mRichieAd = ad;
    mAdProvider = adProvider;
    mAdManagerAdLoader = adManagerAdLoader;

    if (adManagerAdLoader.isAdLoaded(ad)) {
      createAdView(context, ad, adProvider);
    } else {
      createProgressBar();
      loadAd(ad);
    }
  }

  private void createAdView(Context context, RichieAd ad, RichieAdsAdProvider adProvider) {
    Ad richieApiAd = adProvider.getAd(ad);
    // If the provider returns null, no view is added and mAdView stays null, so didAppear retries
    // only when the loader reports the ad as not loaded.
    if (richieApiAd == null) {
      Log.warn("Did not get ad despite claims of it being loaded.");
      return;
    }
    mAdView = new AdView(context);
    mAdView.configure(richieApiAd, null);
    mAdView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    addView(mAdView);
  }

  private void createProgressBar() {
    mProgressBar = new ProgressBar(getContext());
    mProgressBar.setIndeterminate(true);
    // The spinner starts hidden; loadAd shows it while a load is running.
    mProgressBar.setVisibility(View.GONE);
    addView(mProgressBar);
  }

  private void hideProgressBar() {
    if (mProgressBar != null) {
      mProgressBar.setVisibility(View.GONE);
    }
  }

  private void loadAd(RichieAd ad) {
    // Prevents a second load while one is running, for example when didAppear is called during the
    // load started by the constructor.
    if (mIsLoading) {
      return;
    }
    mIsLoading = true;
    showProgressBar();
    mAdManagerAdLoader.loadAd(ad, new AdManagerAdLoader.Completion() {
      @Override
      public void onCompletion(boolean didSucceed) {
        // This callback also runs after dispose; clearing the flag and hiding the spinner are
        // harmless then, and onAdLoadingDidSucceed checks mIsDisposed.
        mIsLoading = false;
        hideProgressBar();
        if (didSucceed) {
          onAdLoadingDidSucceed();
        } else {
          Log.warn("Could not load ad.");
        }
      }
    });
  }

  private void onAdLoadingDidSucceed() {
    if (mIsDisposed) {
      return;
    }
    if (!mAdManagerAdLoader.isAdLoaded(mRichieAd)) {
      Log.warn("Ad is still not loaded.");
      return;
    }
    // Keeps at most one AdView in the container.
    if (mAdView != null) {
      return;
    }
    removeProgressBar();
    createAdView(getContext(), mRichieAd, mAdProvider);
    if (mIsVisible && mAdView != null) {
      mAdView.didAppear();
    }
  }

  private void removeProgressBar() {
    if (mProgressBar != null) {
      removeView(mProgressBar);
      mProgressBar = null;
    }
  }

  private void showProgressBar() {
    if (mProgressBar != null) {
      mProgressBar.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Notify that the view did appear on screen.
   */
  public void didAppear() {
    mIsVisible = true;
    if (mAdView != null) {
      mAdView.didAppear();
    } else {
      // Starts a new load when no AdView exists and the ad is not loaded, for example after an
      // earlier load failed.
      if (!mAdManagerAdLoader.isAdLoaded(mRichieAd)) {
        loadAd(mRichieAd);
      }
    }
  }

  /**
   * Notify that the view did disappear from the screen.
   */
  public void didDisappear() {
    mIsVisible = false;
    if (mAdView != null) {
      mAdView.didDisappear();
    }
  }

  public void dispose() {
    mIsDisposed = true;
    if (mAdView != null) {
      mAdView.dispose();
      removeView(mAdView);
      mAdView = null;
    } else {
      Log.warn("Ad view has not been created.");
    }
    // The loader passed to the constructor is disposed here, so this view owns it from then on.
    mAdManagerAdLoader.dispose();
  }
}
