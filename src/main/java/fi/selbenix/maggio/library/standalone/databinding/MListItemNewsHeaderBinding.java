/*
 * Binds the m_list_item_news_header layout, a FrameLayout root with one required TextView for the
 * list header title. inflate creates the tree and delegates to bind. bind returns a binding
 * holding both views, or throws an exception naming the id that was not found.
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


public final class MListItemNewsHeaderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Found by id under the root. It is the only child reference, so it is the only check that can
   * make bind throw.
   */
  @NonNull
  public final TextView mNewsListHeaderTitle;

  private MListItemNewsHeaderBinding(@NonNull FrameLayout rootView,
      @NonNull TextView mNewsListHeaderTitle) {
    this.rootView = rootView;
    this.mNewsListHeaderTitle = mNewsListHeaderTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MListItemNewsHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MListItemNewsHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can derive layout params; attachment follows only
    // when attachToParent is true and parent is non-null.
    View root = inflater.inflate(R.layout.m_list_item_news_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MListItemNewsHeaderBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.m_news_list_header_title;
      TextView mNewsListHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (mNewsListHeaderTitle == null) {
        break missingId;
      }

      // The root must be a FrameLayout. Any other class throws ClassCastException here, after the
      // title lookup has passed.
      return new MListItemNewsHeaderBinding((FrameLayout) rootView, mNewsListHeaderTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
