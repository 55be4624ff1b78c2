/*
 * Gives typed access to the book-details screen's views: the action bar, the scrolling body, the
 * related-items area and two full-screen overlays. inflate builds the tree from the layout and
 * hands it to bind, which resolves ten views in a fixed order before calling the private
 * constructor. Four of them are included layouts, each wrapped in its own binding class from the
 * found view. A caller must keep the returned object to reach nested views such as the overlays,
 * since bind resolves them only once.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import fi.selbenix.booklibraryui.R;

/**
 * Holds the views of booklibraryui_fragment_book_details: the custom action bar, the scrolling details
 * (cover header, description, detail rows, songs, related items) and the loading and error overlays.
 */
public final class BooklibraryuiFragmentBookDetailsBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar;

    @NonNull
    public final NestedScrollView booklibraryuiDetailScrollView;

    @NonNull
    public final BooklibraryuiDetailCoverHeaderBinding booklibraryuiDetailCoverHeaderContainer;

    @NonNull
    public final TextView bookDetailsDescription;

    @NonNull
    public final LinearLayout bookDetailsDetailContainer;

    @NonNull
    public final LinearLayout bookDetailsSongsContainer;

    /**
     * Spinner for the related section only, separate from the full-screen loading overlay below.
     */
    @NonNull
    public final BooklibraryuiLoadingSpinnerBinding bookDetailsRelatedSpinner;

    @NonNull
    public final LinearLayout bookDetailsRelatedContainer;

    /**
     * Loading overlay for the whole screen, as opposed to the related-items spinner above.
     */
    @NonNull
    public final BooklibraryuiLoadingSpinnerOverlayBinding booklibraryuiBookDetailLoading;

    @NonNull
    public final BooklibraryuiLoadingErrorOverlayBinding booklibraryuiBookDetailLoadingError;

    /**
     * Private, so instances come only from bind, which supplies views it has already found under
     * the root.
     */
    private BooklibraryuiFragmentBookDetailsBinding(@NonNull ConstraintLayout rootView, @NonNull BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar, @NonNull NestedScrollView booklibraryuiDetailScrollView, @NonNull BooklibraryuiDetailCoverHeaderBinding booklibraryuiDetailCoverHeaderContainer, @NonNull TextView bookDetailsDescription, @NonNull LinearLayout bookDetailsDetailContainer, @NonNull LinearLayout bookDetailsSongsContainer, @NonNull BooklibraryuiLoadingSpinnerBinding bookDetailsRelatedSpinner, @NonNull LinearLayout bookDetailsRelatedContainer, @NonNull BooklibraryuiLoadingSpinnerOverlayBinding booklibraryuiBookDetailLoading, @NonNull BooklibraryuiLoadingErrorOverlayBinding booklibraryuiBookDetailLoadingError) {
        this.rootView = rootView;
        this.booklibraryCustomActionBar = booklibraryCustomActionBar;
        this.booklibraryuiDetailScrollView = booklibraryuiDetailScrollView;
        this.booklibraryuiDetailCoverHeaderContainer = booklibraryuiDetailCoverHeaderContainer;
        this.bookDetailsDescription = bookDetailsDescription;
        this.bookDetailsDetailContainer = bookDetailsDetailContainer;
        this.bookDetailsSongsContainer = bookDetailsSongsContainer;
        this.bookDetailsRelatedSpinner = bookDetailsRelatedSpinner;
        this.bookDetailsRelatedContainer = bookDetailsRelatedContainer;
        this.booklibraryuiBookDetailLoading = booklibraryuiBookDetailLoading;
        this.booklibraryuiBookDetailLoadingError = booklibraryuiBookDetailLoadingError;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BooklibraryuiFragmentBookDetailsBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses no parent, so the root is inflated without a container's layout params.
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated unattached and added to parent only when asked; attachToParent true
     * with a null parent throws NullPointerException.
     */
    @NonNull
    public static BooklibraryuiFragmentBookDetailsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Giving parent with false lets the inflater size the root for that parent without adding
        // it yet.
        View root = inflater.inflate(R.layout.booklibraryui_fragment_book_details, parent, false);
        if (attachToParent) {
            // The add happens before bind. If bind then throws because a view is missing, the root
            // is already in parent.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up every bound view under rootView; the first missing one is named in the exception.
     */
    @NonNull
    public static BooklibraryuiFragmentBookDetailsBinding bind(@NonNull View rootView) {
        int id;
        // Lookups run in this fixed order and stop at the first miss. If several views are absent,
        // only the first in this sequence is named, for example the action bar before the scroll
        // view.
        missingId: {
            id = R.id.booklibrary_custom_action_bar;
            View booklibraryCustomActionBarView = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryCustomActionBarView == null) {
                break missingId;
            }
            // The found view is the root of an included layout and is wrapped by that layout's own
            // binding class.
            BooklibraryuiCustomActionBarBinding booklibraryCustomActionBar = BooklibraryuiCustomActionBarBinding.bind(booklibraryCustomActionBarView);

            id = R.id.booklibraryui_detail_scroll_view;
            // findChildViewById is generic, so the result is cast to the declared type on
            // assignment. A view with this id but another type throws ClassCastException rather
            // than reaching the error path.
            NestedScrollView booklibraryuiDetailScrollView = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailScrollView == null) {
                break missingId;
            }

            id = R.id.booklibraryui_detail_cover_header_container;
            View booklibraryuiDetailCoverHeaderContainerView = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailCoverHeaderContainerView == null) {
                break missingId;
            }
            // Same wrapping as the action bar, but for the cover header include.
            BooklibraryuiDetailCoverHeaderBinding booklibraryuiDetailCoverHeaderContainer = BooklibraryuiDetailCoverHeaderBinding.bind(booklibraryuiDetailCoverHeaderContainerView);

            id = R.id.book_details_description;
            TextView bookDetailsDescription = ViewBindings.findChildViewById(rootView, id);
            if (bookDetailsDescription == null) {
                break missingId;
            }

            id = R.id.book_details_detail_container;
            LinearLayout bookDetailsDetailContainer = ViewBindings.findChildViewById(rootView, id);
            if (bookDetailsDetailContainer == null) {
                break missingId;
            }

            id = R.id.book_details_songs_container;
            LinearLayout bookDetailsSongsContainer = ViewBindings.findChildViewById(rootView, id);
            if (bookDetailsSongsContainer == null) {
                break missingId;
            }

            id = R.id.book_details_related_spinner;
            View bookDetailsRelatedSpinnerView = ViewBindings.findChildViewById(rootView, id);
            if (bookDetailsRelatedSpinnerView == null) {
                break missingId;
            }
            // Wrapped as a plain spinner binding, while the screen-level loading view further down
            // uses the overlay binding type.
            BooklibraryuiLoadingSpinnerBinding bookDetailsRelatedSpinner = BooklibraryuiLoadingSpinnerBinding.bind(bookDetailsRelatedSpinnerView);

            id = R.id.book_details_related_container;
            LinearLayout bookDetailsRelatedContainer = ViewBindings.findChildViewById(rootView, id);
            if (bookDetailsRelatedContainer == null) {
                break missingId;
            }

            id = R.id.booklibraryui_book_detail_loading;
            View booklibraryuiBookDetailLoadingView = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiBookDetailLoadingView == null) {
                break missingId;
            }
            BooklibraryuiLoadingSpinnerOverlayBinding booklibraryuiBookDetailLoading = BooklibraryuiLoadingSpinnerOverlayBinding.bind(booklibraryuiBookDetailLoadingView);

            id = R.id.booklibraryui_book_detail_loading_error;
            View booklibraryuiBookDetailLoadingErrorView = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiBookDetailLoadingErrorView == null) {
                break missingId;
            }
            BooklibraryuiLoadingErrorOverlayBinding booklibraryuiBookDetailLoadingError = BooklibraryuiLoadingErrorOverlayBinding.bind(booklibraryuiBookDetailLoadingErrorView);

            // Casting to ConstraintLayout requires the layout root to be of that type.
            return new BooklibraryuiFragmentBookDetailsBinding((ConstraintLayout) rootView, booklibraryCustomActionBar, booklibraryuiDetailScrollView, booklibraryuiDetailCoverHeaderContainer, bookDetailsDescription, bookDetailsDetailContainer, bookDetailsSongsContainer, bookDetailsRelatedSpinner, bookDetailsRelatedContainer, booklibraryuiBookDetailLoading, booklibraryuiBookDetailLoadingError);
        }
        // Turns the failing numeric id into its full resource name for the message; an id unknown
        // to these resources would raise Resources.NotFoundException here instead.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
