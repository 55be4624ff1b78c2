/*
 * Binds the m_list_item_news_image_left_right layout: a LinearLayout root with eleven required
 * children. These include an image, text views, no-access indicators, spacing, a text container
 * and a visual background. inflate builds the tree and passes its root to bind. bind looks up all
 * eleven children by id, in the order the constructor takes them, and returns a binding only when
 * every lookup succeeds. Otherwise it throws an exception naming the first id that was not found.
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

import androidx.viewbinding.ViewBindings;

public final class MListItemNewsImageLeftRightBinding implements ViewBinding {
  /**
   * Unlike the big-text-only and full-width bindings, no field here aliases the root: the text
   * container and visual background are separate children.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mNewsDate;

  @NonNull
  public final ImageView mNewsImage;

  @NonNull
  public final TextView mNewsKicker;

  @NonNull
  public final ImageView mNewsNoAccessIndicator;

  @NonNull
  public final ImageView mNewsNoAccessIndicatorWide;

  @NonNull
  public final TextView mNewsSummary;

  @NonNull
  public final LinearLayout mNewsTextContainer;

  @NonNull
  public final TextView mNewsTextStatusLabel;

  /**
   * findChildViewById returns its result typed by the assignment, so if the view with this id is
   * not a BalancedTextView, the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final BalancedTextView mNewsTitle;

  @NonNull
  public final FrameLayout mNewsTopSpacing;

  @NonNull
  public final FrameLayout mNewsVisualBackground;

  /**
   * Private constructor reached only from bind, so all eleven child fields are already checked to
   * be non-null.
   */
  private MListItemNewsImageLeftRightBinding(@NonNull LinearLayout rootView,
      @NonNull TextView mNewsDate, @NonNull ImageView mNewsImage, @NonNull TextView mNewsKicker,
      @NonNull ImageView mNewsNoAccessIndicator, @NonNull ImageView mNewsNoAccessIndicatorWide,
      @NonNull TextView mNewsSummary, @NonNull LinearLayout mNewsTextContainer,
      @NonNull TextView mNewsTextStatusLabel, @NonNull BalancedTextView mNewsTitle,
      @NonNull FrameLayout mNewsTopSpacing, @NonNull FrameLayout mNewsVisualBackground) {
    this.rootView = rootView;
    this.mNewsDate = mNewsDate;
    this.mNewsImage = mNewsImage;
    this.mNewsKicker = mNewsKicker;
    this.mNewsNoAccessIndicator = mNewsNoAccessIndicator;
    this.mNewsNoAccessIndicatorWide = mNewsNoAccessIndicatorWide;
    this.mNewsSummary = mNewsSummary;
    this.mNewsTextContainer = mNewsTextContainer;
    this.mNewsTextStatusLabel = mNewsTextStatusLabel;
    this.mNewsTitle = mNewsTitle;
    this.mNewsTopSpacing = mNewsTopSpacing;
    this.mNewsVisualBackground = mNewsVisualBackground;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MListItemNewsImageLeftRightBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MListItemNewsImageLeftRightBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attachToRoot is false, so attaching is left to the
    // explicit addView below.
    View root = inflater.inflate(R.layout.m_list_item_news_image_left_right, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MListItemNewsImageLeftRightBinding bind(@NonNull View rootView) {
    // Updated before every lookup, so the throw below reports exactly the lookup that broke out of
    // the block.
    int id;
    missingId: {
      id = R.id.m_news_date;
      TextView mNewsDate = ViewBindings.findChildViewById(rootView, id);
      if (mNewsDate == null) {
        break missingId;
      }

      id = R.id.m_news_image;
      ImageView mNewsImage = ViewBindings.findChildViewById(rootView, id);
      if (mNewsImage == null) {
        break missingId;
      }

      id = R.id.m_news_kicker;
      TextView mNewsKicker = ViewBindings.findChildViewById(rootView, id);
      if (mNewsKicker == null) {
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

      // The text container is looked up as a child here, not taken from the root.
      id = R.id.m_news_text_container;
      LinearLayout mNewsTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (mNewsTextContainer == null) {
        break missingId;
      }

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

      // This is the last check. If it alone fails, the ten earlier lookups have already succeeded,
      // and the message names m_news_visual_background.
      id = R.id.m_news_visual_background;
      FrameLayout mNewsVisualBackground = ViewBindings.findChildViewById(rootView, id);
      if (mNewsVisualBackground == null) {
        break missingId;
      }

      // The root cast runs only after all eleven lookups succeed. A root that is not a
      // LinearLayout throws ClassCastException here.
      return new MListItemNewsImageLeftRightBinding((LinearLayout) rootView, mNewsDate, mNewsImage,
          mNewsKicker, mNewsNoAccessIndicator, mNewsNoAccessIndicatorWide, mNewsSummary,
          mNewsTextContainer, mNewsTextStatusLabel, mNewsTitle, mNewsTopSpacing,
          mNewsVisualBackground);
    }
    // Resolves the failed id to its full resource name for the message. For example, a missing
    // image gives "...:id/m_news_image".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
