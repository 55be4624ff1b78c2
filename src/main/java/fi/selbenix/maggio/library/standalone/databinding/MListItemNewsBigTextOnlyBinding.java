/*
 * Gives typed, final references to the views of the m_list_item_news_big_text_only layout, so
 * callers can reach each view without repeated lookups. Either inflate overload builds the view
 * tree and hands its root to bind. bind can also be called on a tree that is already inflated. It
 * looks up each required child by id in a fixed order and builds the instance through the private
 * constructor. If any child is not found, binding stops with an exception instead of returning a
 * partly filled object.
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

public final class MListItemNewsBigTextOnlyBinding implements ViewBinding {
  /**
   * Returned by getRoot(). bind passes the same LinearLayout as mNewsTextContainer, so both refer
   * to one object.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mNewsDate;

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

  /**
   * Not looked up by id: bind fills it from the cast root, so layout changes made through this
   * field apply to getRoot() as well.
   */
  @NonNull
  public final LinearLayout mNewsTextContainer;

  @NonNull
  public final TextView mNewsTextStatusLabel;

  @NonNull
  public final BalancedTextView mNewsTitle;

  @NonNull
  public final FrameLayout mNewsTopSpacing;

  /**
   * Private, so bind is the only way to create an instance, and every field has already passed a
   * null check or is the root itself.
   */
  private MListItemNewsBigTextOnlyBinding(@NonNull LinearLayout rootView, @NonNull TextView mNewsDate,
      @NonNull PerfectCenterTextView mNewsKicker, @NonNull FrameLayout mNewsKickerContainer,
      @NonNull ImageView mNewsNoAccessIndicator, @NonNull ImageView mNewsNoAccessIndicatorWide,
      @NonNull TextView mNewsSummary, @NonNull LinearLayout mNewsTextContainer,
      @NonNull TextView mNewsTextStatusLabel, @NonNull BalancedTextView mNewsTitle,
      @NonNull FrameLayout mNewsTopSpacing) {
    this.rootView = rootView;
    this.mNewsDate = mNewsDate;
    this.mNewsKicker = mNewsKicker;
    this.mNewsKickerContainer = mNewsKickerContainer;
    this.mNewsNoAccessIndicator = mNewsNoAccessIndicator;
    this.mNewsNoAccessIndicatorWide = mNewsNoAccessIndicatorWide;
    this.mNewsSummary = mNewsSummary;
    this.mNewsTextContainer = mNewsTextContainer;
    this.mNewsTextStatusLabel = mNewsTextStatusLabel;
    this.mNewsTitle = mNewsTitle;
    this.mNewsTopSpacing = mNewsTopSpacing;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MListItemNewsBigTextOnlyBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MListItemNewsBigTextOnlyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false, so the inflater can build layout params suited
    // to that parent while leaving attachment to the step below.
    View root = inflater.inflate(R.layout.m_list_item_news_big_text_only, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, since addView is called on it
      // directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MListItemNewsBigTextOnlyBinding bind(@NonNull View rootView) {
    // Set just before each lookup, so after a break it holds the id of the first view that was not
    // found. For example, if the date is found and the kicker is not, it equals
    // R.id.m_news_kicker.
    int id;
    // Any break leaves this labeled block, skips the return and falls through to the throw below.
    missingId: {
      id = R.id.m_news_date;
      TextView mNewsDate = ViewBindings.findChildViewById(rootView, id);
      if (mNewsDate == null) {
        break missingId;
      }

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

      // The root layout itself serves as the text container.
      LinearLayout mNewsTextContainer = (LinearLayout) rootView;

      // By this point rootView has already been cast to LinearLayout, so a root of any other class
      // fails with ClassCastException before the remaining lookups run.
      id = R.id.m_news_text_status_label;
      TextView mNewsTextStatusLabel = ViewBindings.findChildViewById(rootView, id);
      if (mNewsTextStatusLabel == null) {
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

      return new MListItemNewsBigTextOnlyBinding((LinearLayout) rootView, mNewsDate, mNewsKicker,
          mNewsKickerContainer, mNewsNoAccessIndicator, mNewsNoAccessIndicatorWide, mNewsSummary,
          mNewsTextContainer, mNewsTextStatusLabel, mNewsTitle, mNewsTopSpacing);
    }
    // getResourceName yields the full "package:id/name" form, so the message reads like "Missing
    // required view with ID: <package>:id/m_news_title".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
