/*
 * Binds the m_list_item_news_image_right_overlay layout: a LinearLayout root with eleven required
 * children. These include a byline, a regular date, a separate date view for the wide no-access
 * case, an image, a kicker inside its own container, two no-access indicators, a summary, a title
 * and top spacing. inflate builds the tree and hands it to bind. bind looks up each child by id in
 * constructor order and then constructs the binding. The first lookup that returns null sends
 * control to a throw naming that id, so a returned instance never holds a null field.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.BalancedTextView;
import fi.selbenix.maggio.library.ui.view.PerfectCenterTextView;

import androidx.viewbinding.ViewBindings;

public final class MListItemNewsImageRightOverlayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found by id, and the first lookup bind runs, so a tree without a byline fails before any other
   * view is checked.
   */
  @NonNull
  public final TextView mNewsByline;

  @NonNull
  public final TextView mNewsDate;

  /**
   * A distinct view from mNewsDate: both are looked up and both must be present, even though only
   * one may be shown at a time.
   */
  @NonNull
  public final PerfectCenterTextView mNewsDateWideNoAccess;

  @NonNull
  public final ImageView mNewsImage;

  /**
   * Looked up separately from mNewsKickerContainer. Code that hides the kicker can target either
   * the text or its container.
   */
  @NonNull
  public final PerfectCenterTextView mNewsKicker;

  @NonNull
  public final FrameLayout mNewsKickerContainer;

  @NonNull
  public final ImageView mNewsNoAccessIndicator;

  @NonNull
  public final ImageView mNewsNoAccessIndicatorWide;

  @NonNull
  public final TextView mNewsSummary;

  @NonNull
  public final BalancedTextView mNewsTitle;

  @NonNull
  public final FrameLayout mNewsTopSpacing;

  /**
   * Private, so every instance comes from bind, after all eleven null checks have passed.
   */
  private MListItemNewsImageRightOverlayBinding(@NonNull LinearLayout rootView,
      @NonNull TextView mNewsByline, @NonNull TextView mNewsDate,
      @NonNull PerfectCenterTextView mNewsDateWideNoAccess, @NonNull ImageView mNewsImage,
      @NonNull PerfectCenterTextView mNewsKicker, @NonNull FrameLayout mNewsKickerContainer,
      @NonNull ImageView mNewsNoAccessIndicator, @NonNull ImageView mNewsNoAccessIndicatorWide,
      @NonNull TextView mNewsSummary, @NonNull BalancedTextView mNewsTitle,
      @NonNull FrameLayout mNewsTopSpacing) {
    this.rootView = rootView;
    this.mNewsByline = mNewsByline;
    this.mNewsDate = mNewsDate;
    this.mNewsDateWideNoAccess = mNewsDateWideNoAccess;
    this.mNewsImage = mNewsImage;
    this.mNewsKicker = mNewsKicker;
    this.mNewsKickerContainer = mNewsKickerContainer;
    this.mNewsNoAccessIndicator = mNewsNoAccessIndicator;
    this.mNewsNoAccessIndicatorWide = mNewsNoAccessIndicatorWide;
    this.mNewsSummary = mNewsSummary;
    this.mNewsTitle = mNewsTitle;
    this.mNewsTopSpacing = mNewsTopSpacing;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MListItemNewsImageRightOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflated root has no parent layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MListItemNewsImageRightOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attachToRoot is false, and any attaching is done by
    // addView below.
    View root = inflater.inflate(R.layout.m_list_item_news_image_right_overlay, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent is not allowed, since addView is called on parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MListItemNewsImageRightOverlayBinding bind(@NonNull View rootView) {
    // Holds the id of the current lookup. After a break it identifies which required view was not
    // found.
    int id;
    // Each break leaves this labeled block and skips the return, reaching the throw after it.
    missingId: {
      id = R.id.m_news_byline;
      TextView mNewsByline = ViewBindings.findChildViewById(rootView, id);
      if (mNewsByline == null) {
        break missingId;
      }

      id = R.id.m_news_date;
      TextView mNewsDate = ViewBindings.findChildViewById(rootView, id);
      if (mNewsDate == null) {
        break missingId;
      }

      // Typed as PerfectCenterTextView. If the view with this id is of a different class, the
      // assignment throws ClassCastException, not the missing-view error.
      id = R.id.m_news_date_wide_no_access;
      PerfectCenterTextView mNewsDateWideNoAccess = ViewBindings.findChildViewById(rootView, id);
      if (mNewsDateWideNoAccess == null) {
        break missingId;
      }

      id = R.id.m_news_image;
      ImageView mNewsImage = ViewBindings.findChildViewById(rootView, id);
      if (mNewsImage == null) {
        break missingId;
      }

      // Lookups follow constructor order, so if both kicker and container are absent, the message
      // names m_news_kicker.
      id = R.id.m_news_kicker;
      PerfectCenterTextView mNewsKicker = ViewBindings.findChildViewById(rootView, id);
      if (mNewsKicker == null) {
        break missingId;
      }

      id = R.id.m_news_kicker_container;
      FrameLayout mNewsKickerContainer = ViewBindings.findChildViewById(rootView, id);
      if (mNewsKickerContainer == null) {
        break missingId;
      }

      id = R.id.m_news_no_access_indicator;
      ImageView mNewsNoAccessIndicator = ViewBindings.findChildViewById(rootView, id);
      if (mNewsNoAccessIndicator == null) {
        break missingId;
      }

      id = R.id.m_news_no_access_indicator_wide;
      ImageView mNewsNoAccessIndicatorWide = ViewBindings.findChildViewById(rootView, id);
      if (mNewsNoAccessIndicatorWide == null) {
        break missingId;
      }

      id = R.id.m_news_summary;
      TextView mNewsSummary = ViewBindings.findChildViewById(rootView, id);
      if (mNewsSummary == null) {
        break missingId;
      }

      id = R.id.m_news_title;
      BalancedTextView mNewsTitle = ViewBindings.findChildViewById(rootView, id);
      if (mNewsTitle == null) {
        break missingId;
      }

      id = R.id.m_news_top_spacing;
      FrameLayout mNewsTopSpacing = ViewBindings.findChildViewById(rootView, id);
      if (mNewsTopSpacing == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after every child is found. A root of another class
      // throws ClassCastException here.
      return new MListItemNewsImageRightOverlayBinding((LinearLayout) rootView, mNewsByline,
          mNewsDate, mNewsDateWideNoAccess, mNewsImage, mNewsKicker, mNewsKickerContainer,
          mNewsNoAccessIndicator, mNewsNoAccessIndicatorWide, mNewsSummary, mNewsTitle,
          mNewsTopSpacing);
    }
    // Produces the full resource name, for example "...:id/m_news_top_spacing" when only the last
    // lookup fails, and puts it in the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
