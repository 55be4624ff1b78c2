/*
 * Binds the m_list_item_news_small_list layout to typed fields. The root LinearLayout doubles as
 * the visual background. inflate inflates the layout, optionally attaches it by hand and hands it
 * to bind. bind finds six children by id in a fixed order and throws a NullPointerException naming
 * the first one missing. Because the background is taken from the root instead of being looked up,
 * it can never be the cause of that failure.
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

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.BalancedTextView;

import androidx.viewbinding.ViewBindings;

public final class MListItemNewsSmallListBinding {
  /**
   * The same object as mNewsVisualBackground, so a change made through either affects one view.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView mNewsDate;

  @NonNull
  public final TextView mNewsKicker;

  @NonNull
  public final ImageView mNewsNoAccessIndicator;

  @NonNull
  public final ImageView mNewsNoAccessIndicatorWide;

  @NonNull
  public final BalancedTextView mNewsTitle;

  @NonNull
  public final FrameLayout mNewsTopSpacing;

  /**
   * Not a separate child view; any styling applied here changes the whole item root.
   */
  @NonNull
  public final LinearLayout mNewsVisualBackground;

  private MListItemNewsSmallListBinding(@NonNull LinearLayout rootView,
      @NonNull TextView mNewsDate, @NonNull TextView mNewsKicker,
      @NonNull ImageView mNewsNoAccessIndicator, @NonNull ImageView mNewsNoAccessIndicatorWide,
      @NonNull BalancedTextView mNewsTitle, @NonNull FrameLayout mNewsTopSpacing,
      @NonNull LinearLayout mNewsVisualBackground) {
    this.rootView = rootView;
    this.mNewsDate = mNewsDate;
    this.mNewsKicker = mNewsKicker;
    this.mNewsNoAccessIndicator = mNewsNoAccessIndicator;
    this.mNewsNoAccessIndicatorWide = mNewsNoAccessIndicatorWide;
    this.mNewsTitle = mNewsTitle;
    this.mNewsTopSpacing = mNewsTopSpacing;
    this.mNewsVisualBackground = mNewsVisualBackground;
  }

  @NonNull
  public View getRoot() {
    return getRootLinearLayout();
  }

  @NonNull
  public LinearLayout getRootLinearLayout() {
    return rootView;
  }

  /**
   * Inflates with a null parent, so no container layout params are applied to the root.
   */
  @NonNull
  public static MListItemNewsSmallListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MListItemNewsSmallListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params; attachToRoot false keeps the return value as the
    // item root. A true attachToParent therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.m_list_item_news_small_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MListItemNewsSmallListBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the first missing one can be reported.
    int id;
    // A missing view breaks to the throw below with id still set to it; only the first missing id
    // in this order is reported.
    missingId: {
      id = R.id.m_news_date;
      TextView mNewsDate = ViewBindings.findChildViewById(rootView, id);
      if (mNewsDate == null) {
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

      // The visual background is the root view itself.
      LinearLayout mNewsVisualBackground = (LinearLayout) rootView;

      // The root cast covers both the root and the background argument, so a non-LinearLayout root
      // fails here with ClassCastException.
      return new MListItemNewsSmallListBinding((LinearLayout) rootView, mNewsDate, mNewsKicker,
          mNewsNoAccessIndicator, mNewsNoAccessIndicatorWide, mNewsTitle, mNewsTopSpacing,
          mNewsVisualBackground);
    }
    // getResourceName gives a name of the form package:id/m_news_title for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
