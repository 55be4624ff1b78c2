/*
 * Binds the m_list_item_news_full_width_text layout: a FrameLayout root with a date, a kicker, a
 * title and a text container as required children. inflate produces the tree and passes its root
 * to bind. bind runs four id lookups in order and reuses the root as the visual background. The
 * first lookup that fails stops binding with an exception naming that id, so a returned instance
 * always has every field set.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;
import androidx.viewbinding.ViewBindings;


public final class MListItemNewsFullWidthTextBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView mNewsDate;

  /**
   * Typed as a plain TextView in this layout. The big-text-only and right-overlay bindings type
   * their kicker as PerfectCenterTextView.
   */
  @NonNull
  public final TextView mNewsKicker;

  @NonNull
  public final LinearLayout mNewsTextContainer;

  @NonNull
  public final TextView mNewsTitle;

  /**
   * Holds the same object that getRoot() returns, so a background or padding set through either
   * one shows on both.
   */
  @NonNull
  public final FrameLayout mNewsVisualBackground;

  private MListItemNewsFullWidthTextBinding(@NonNull FrameLayout rootView,
      @NonNull TextView mNewsDate, @NonNull TextView mNewsKicker,
      @NonNull LinearLayout mNewsTextContainer, @NonNull TextView mNewsTitle,
      @NonNull FrameLayout mNewsVisualBackground) {
    this.rootView = rootView;
    this.mNewsDate = mNewsDate;
    this.mNewsKicker = mNewsKicker;
    this.mNewsTextContainer = mNewsTextContainer;
    this.mNewsTitle = mNewsTitle;
    this.mNewsVisualBackground = mNewsVisualBackground;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MListItemNewsFullWidthTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MListItemNewsFullWidthTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params during inflation. Attaching happens only on
    // request, and then parent must be non-null.
    View root = inflater.inflate(R.layout.m_list_item_news_full_width_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MListItemNewsFullWidthTextBinding bind(@NonNull View rootView) {
    int id;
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

      // Here the text container is a child found by id. The big-text-only binding uses its root
      // instead.
      id = R.id.m_news_text_container;
      LinearLayout mNewsTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (mNewsTextContainer == null) {
        break missingId;
      }

      id = R.id.m_news_title;
      TextView mNewsTitle = ViewBindings.findChildViewById(rootView, id);
      if (mNewsTitle == null) {
        break missingId;
      }

      // The root layout itself serves as the visual background.
      FrameLayout mNewsVisualBackground = (FrameLayout) rootView;

      // The root is cast twice, for rootView and for the background. A root that is not a
      // FrameLayout throws ClassCastException one statement earlier, after all four lookups have
      // succeeded.
      return new MListItemNewsFullWidthTextBinding((FrameLayout) rootView, mNewsDate, mNewsKicker,
          mNewsTextContainer, mNewsTitle, mNewsVisualBackground);
    }
    // id still holds the failed lookup's id. For example, a missing title gives a message ending
    // in id/m_news_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
