/*
 * Binds the m_local_news_container layout: a LinearLayout root that holds an included toolbar and
 * a FrameLayout content area. inflate inflates the layout, attaches it if asked and calls bind.
 * bind finds the toolbar view, wraps it in its own MLocalNewsToolbarBinding and then finds the
 * content frame. If either id is absent, it throws a NullPointerException naming that id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;
import androidx.viewbinding.ViewBindings;


public final class MLocalNewsContainerBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds a nested binding rather than a View, so the toolbar's children are reached through this
   * object.
   */
  @NonNull
  public final MLocalNewsToolbarBinding localNewsToolbar;

  @NonNull
  public final FrameLayout mLocalNewsContent;

  private MLocalNewsContainerBinding(@NonNull LinearLayout rootView,
      @NonNull MLocalNewsToolbarBinding localNewsToolbar, @NonNull FrameLayout mLocalNewsContent) {
    this.rootView = rootView;
    this.localNewsToolbar = localNewsToolbar;
    this.mLocalNewsContent = mLocalNewsContent;
  }

  @NonNull
  public View getRoot() {
    return getRootLinearLayout();
  }

  @NonNull
  public LinearLayout getRootLinearLayout() {
    return rootView;
  }

  @NonNull
  public static MLocalNewsContainerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MLocalNewsContainerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the container root as the return value, and a true attachToParent
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.m_local_news_container, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MLocalNewsContainerBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so the first missing one can be reported.
    int id;
    // A break jumps to the throw with id still set to the view that was not found.
    missingId: {
      id = R.id.local_news_toolbar;
      View localNewsToolbar = ViewBindings.findChildViewById(rootView, id);
      if (localNewsToolbar == null) {
        break missingId;
      }
      // The toolbar is bound before the content lookup, so anything thrown while binding it
      // happens before m_local_news_content is checked.
      MLocalNewsToolbarBinding binding_localNewsToolbar = MLocalNewsToolbarBinding.bind(localNewsToolbar);

      id = R.id.m_local_news_content;
      FrameLayout mLocalNewsContent = ViewBindings.findChildViewById(rootView, id);
      if (mLocalNewsContent == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails here with ClassCastException.
      return new MLocalNewsContainerBinding((LinearLayout) rootView, binding_localNewsToolbar,
          mLocalNewsContent);
    }
    // The id becomes a name of the form package:id/local_news_toolbar in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
