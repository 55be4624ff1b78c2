/*
 * Binds the m_list_item_news_small_list_header layout, whose FrameLayout root contains one title
 * TextView. inflate delegates to bind, which throws a NullPointerException naming the id if the
 * title is absent.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;
import androidx.viewbinding.ViewBindings;


public final class MListItemNewsSmallListHeaderBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView mListGroupTitle;

  private MListItemNewsSmallListHeaderBinding(@NonNull FrameLayout rootView,
      @NonNull TextView mListGroupTitle) {
    this.rootView = rootView;
    this.mListGroupTitle = mListGroupTitle;
  }

  @NonNull
  public View getRoot() {
    return getRootFrameLayout();
  }

  @NonNull
  public FrameLayout getRootFrameLayout() {
    return rootView;
  }

  @NonNull
  public static MListItemNewsSmallListHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MListItemNewsSmallListHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes the inflater return the header root, not the parent; attaching by
    // hand then needs a non-null parent.
    View root = inflater.inflate(R.layout.m_list_item_news_small_list_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MListItemNewsSmallListHeaderBinding bind(@NonNull View rootView) {
    // id always holds the view being looked up, so a missing one can be reported.
    int id;
    // Breaking out skips the return and reaches the throw with id naming the title view.
    missingId: {
      id = R.id.m_list_group_title;
      TextView mListGroupTitle = ViewBindings.findChildViewById(rootView, id);
      if (mListGroupTitle == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails with ClassCastException.
      return new MListItemNewsSmallListHeaderBinding((FrameLayout) rootView, mListGroupTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
