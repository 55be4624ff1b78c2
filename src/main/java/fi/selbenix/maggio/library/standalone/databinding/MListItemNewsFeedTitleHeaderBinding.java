/*
 * Binds the m_list_item_news_feed_title_header layout, whose FrameLayout root holds one required
 * TextView. inflate builds the tree and delegates to bind. bind either returns a binding holding
 * the root and that child, or throws an exception naming the id it could not find.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;
import androidx.viewbinding.ViewBindings;


public final class MListItemNewsFeedTitleHeaderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView mNewsListFeedHeaderTitle;

  private MListItemNewsFeedTitleHeaderBinding(@NonNull FrameLayout rootView,
      @NonNull TextView mNewsListFeedHeaderTitle) {
    this.rootView = rootView;
    this.mNewsListFeedHeaderTitle = mNewsListFeedHeaderTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MListItemNewsFeedTitleHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MListItemNewsFeedTitleHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; the view is attached only when attachToParent is
    // true, and then parent must be non-null.
    View root = inflater.inflate(R.layout.m_list_item_news_feed_title_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MListItemNewsFeedTitleHeaderBinding bind(@NonNull View rootView) {
    int id;
    // There is only one lookup, so any missing-view message names m_news_list_feed_header_title.
    missingId: {
      id = R.id.m_news_list_feed_header_title;
      TextView mNewsListFeedHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (mNewsListFeedHeaderTitle == null) {
        break missingId;
      }

      // The root is cast to FrameLayout only after the child is found, so a root of another class
      // throws ClassCastException at this point.
      return new MListItemNewsFeedTitleHeaderBinding((FrameLayout) rootView,
          mNewsListFeedHeaderTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
