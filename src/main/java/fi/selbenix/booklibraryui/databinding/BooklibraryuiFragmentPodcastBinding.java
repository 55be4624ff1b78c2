/*
 * Gives typed access to the podcast screen: a RecyclerView for episodes plus included loading and
 * error views. inflate builds the tree from the layout and calls bind. bind finds the three views
 * in order and passes them to the private constructor. The loading and error views are wrapped in
 * their own binding classes, and their ids reuse the booklibraryui_library prefix as they stand.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import fi.selbenix.booklibraryui.R;

/**
 * Holds the views of booklibraryui_fragment_podcast: the episode list and the loading and error
 * overlays.
 */
public final class BooklibraryuiFragmentPodcastBinding implements ViewBinding {
    /**
     * Root is a FrameLayout, unlike the LinearLayout roots of the neighbouring screens.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final RecyclerView booklibraryuiPodcastRecyclerView;

    @NonNull
    public final BooklibraryuiLoadingSpinnerBinding booklibraryuiLibraryLoading;

    @NonNull
    public final BooklibraryuiLoadingErrorOverlayBinding booklibraryuiLibraryLoadingError;

    /**
     * Private, so instances exist only through bind, with all three views non-null.
     */
    private BooklibraryuiFragmentPodcastBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView booklibraryuiPodcastRecyclerView, @NonNull BooklibraryuiLoadingSpinnerBinding booklibraryuiLibraryLoading, @NonNull BooklibraryuiLoadingErrorOverlayBinding booklibraryuiLibraryLoadingError) {
        this.rootView = rootView;
        this.booklibraryuiPodcastRecyclerView = booklibraryuiPodcastRecyclerView;
        this.booklibraryuiLibraryLoading = booklibraryuiLibraryLoading;
        this.booklibraryuiLibraryLoadingError = booklibraryuiLibraryLoadingError;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BooklibraryuiFragmentPodcastBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent leaves the root without container layout params.
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated unattached and added to parent only when asked; attachToParent true
     * with a null parent throws NullPointerException.
     */
    @NonNull
    public static BooklibraryuiFragmentPodcastBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false lets the inflater pick layout params for parent without
        // attaching yet.
        View root = inflater.inflate(R.layout.booklibraryui_fragment_podcast, parent, false);
        if (attachToParent) {
            // Runs before bind, so if bind throws, the root stays in parent.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up every bound view under rootView; the first missing one is named in the exception.
     */
    @NonNull
    public static BooklibraryuiFragmentPodcastBinding bind(@NonNull View rootView) {
        int id;
        // A break from this labelled block jumps to the throw with id still set to the lookup that
        // failed.
        missingId: {
            id = R.id.booklibraryui_podcast_recycler_view;
            // The generic result is cast to RecyclerView on assignment; a non-RecyclerView with
            // this id throws ClassCastException.
            RecyclerView booklibraryuiPodcastRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiPodcastRecyclerView == null) {
                break missingId;
            }

            // The id is looked up by its booklibraryui_library name. A miss here names
            // booklibraryui_library_loading, not a podcast id.
            id = R.id.booklibraryui_library_loading;
            View booklibraryuiLibraryLoadingView = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiLibraryLoadingView == null) {
                break missingId;
            }
            // The include root is wrapped in its own binding class so its inner views are typed.
            BooklibraryuiLoadingSpinnerBinding booklibraryuiLibraryLoading = BooklibraryuiLoadingSpinnerBinding.bind(booklibraryuiLibraryLoadingView);

            id = R.id.booklibraryui_library_loading_error;
            View booklibraryuiLibraryLoadingErrorView = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiLibraryLoadingErrorView == null) {
                break missingId;
            }
            BooklibraryuiLoadingErrorOverlayBinding booklibraryuiLibraryLoadingError = BooklibraryuiLoadingErrorOverlayBinding.bind(booklibraryuiLibraryLoadingErrorView);

            // The cast requires the layout root to be a FrameLayout, otherwise ClassCastException.
            return new BooklibraryuiFragmentPodcastBinding((FrameLayout) rootView, booklibraryuiPodcastRecyclerView, booklibraryuiLibraryLoading, booklibraryuiLibraryLoadingError);
        }
        // Converts the id from the failed step into its full resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
