/*
 * Turns the detail header layout into typed fields: inflate builds the view tree and hands its
 * root to bind, which looks up twenty-six children by id in a fixed order, wraps one of them in a
 * nested overlay binding, and passes them all with the FrameLayout root to the private
 * constructor. Every lookup must succeed for an instance to exist; the first missing id stops the
 * sequence and is reported by its resource name. The fields are public and final, so callers read
 * the views directly and the bound set cannot change after binding.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import fi.selbenix.booklibraryui.R;

/**
 * Holds the views of booklibraryui_detail_cover_header: the (blurred) cover with its progress overlay,
 * the title/author container, the open buttons, the secondary reading list, download and rate buttons,
 * the review count and the header description.
 */
public final class BooklibraryuiDetailCoverHeaderBinding implements ViewBinding {
    /**
     * Typed FrameLayout because bind casts the root to it unconditionally; any other top-level
     * type fails with ClassCastException.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * The blurred cover and the plain cover further down are separate ImageViews with separate
     * ids; bind requires both.
     */
    @NonNull
    public final ImageView bookDetailsBlurredCover;

    /**
     * Plain View, so any widget type under this id is accepted.
     */
    @NonNull
    public final View bookDetailsCoverGradient;

    @NonNull
    public final LinearLayout booklibraryuiDetailTopContainer;

    @NonNull
    public final ImageView bookDetailsCover;

    /**
     * Not a View but a nested binding, built in bind from the view under
     * booklibraryui_progress_overlay; the overlay's root and its own views are reached through it.
     */
    @NonNull
    public final BooklibraryuiProgressOverlayBinding booklibraryuiProgressOverlay;

    @NonNull
    public final TextView bookDetailsUpcomingTitle;

    /**
     * Only the FrameLayout container is required by bind; no separate title or author text view is
     * bound in this class.
     */
    @NonNull
    public final FrameLayout booklibraryuiDetailTitleAuthorContainer;

    /**
     * The four open buttons are independent Button fields; bind needs all four present in the
     * layout, whatever their visibility.
     */
    @NonNull
    public final Button bookDetailsListenButton;

    @NonNull
    public final Button bookDetailsReadButton;

    @NonNull
    public final Button bookDetailsEditionButton;

    @NonNull
    public final Button bookDetailsEpub3Button;

    /**
     * Second gradient, distinct from the cover gradient above and likewise a plain View.
     */
    @NonNull
    public final View booklibraryuiSecondaryGradient;

    /**
     * Two separate LinearLayout containers, each required by bind; the buttons below are found
     * from rootView rather than through either of them.
     */
    @NonNull
    public final LinearLayout booklibraryuiDetailDownloadReviewContainer;

    @NonNull
    public final LinearLayout booklibraryuiDetailSecondaryContainer;

    /**
     * The reading list button is a LinearLayout rather than a Button; its background image and
     * label are bound as the next two fields.
     */
    @NonNull
    public final LinearLayout booklibraryuiDetailSecondaryReadingListButton;

    @NonNull
    public final ImageView booklibraryuiDetailSecondaryReadingListButtonBackground;

    @NonNull
    public final TextView booklibraryuiDetailSecondaryReadingListButtonLabel;

    /**
     * Same shape as the reading list button, with a ProgressBar bound between its background and
     * label.
     */
    @NonNull
    public final LinearLayout booklibraryuiDetailSecondaryDownloadButton;

    @NonNull
    public final ImageView booklibraryuiDetailSecondaryDownloadButtonBackground;

    /**
     * ProgressBar found by its own id; bind looks it up after the download background and before
     * the download label.
     */
    @NonNull
    public final ProgressBar booklibraryuiDetailSecondaryProgress;

    @NonNull
    public final TextView booklibraryuiDetailSecondaryDownloadButtonLabel;

    /**
     * Third layout-based button, again with separate background image and label fields.
     */
    @NonNull
    public final LinearLayout booklibraryuiDetailSecondaryRateButton;

    @NonNull
    public final ImageView booklibraryuiDetailSecondaryRateButtonBackground;

    @NonNull
    public final TextView booklibraryuiDetailSecondaryRateButtonLabel;

    /**
     * Plain TextView; bind only requires it to exist and sets no text on it.
     */
    @NonNull
    public final TextView booklibraryuiDetailReviewCount;

    @NonNull
    public final TextView booklibraryuiDetailHeaderDescription;

    /**
     * Private; the 27 parameters follow the order of the lookups in bind, and bind calls it only
     * after every lookup returned non-null.
     */
    private BooklibraryuiDetailCoverHeaderBinding(@NonNull FrameLayout rootView, @NonNull ImageView bookDetailsBlurredCover, @NonNull View bookDetailsCoverGradient, @NonNull LinearLayout booklibraryuiDetailTopContainer, @NonNull ImageView bookDetailsCover, @NonNull BooklibraryuiProgressOverlayBinding booklibraryuiProgressOverlay, @NonNull TextView bookDetailsUpcomingTitle, @NonNull FrameLayout booklibraryuiDetailTitleAuthorContainer, @NonNull Button bookDetailsListenButton, @NonNull Button bookDetailsReadButton, @NonNull Button bookDetailsEditionButton, @NonNull Button bookDetailsEpub3Button, @NonNull View booklibraryuiSecondaryGradient, @NonNull LinearLayout booklibraryuiDetailDownloadReviewContainer, @NonNull LinearLayout booklibraryuiDetailSecondaryContainer, @NonNull LinearLayout booklibraryuiDetailSecondaryReadingListButton, @NonNull ImageView booklibraryuiDetailSecondaryReadingListButtonBackground, @NonNull TextView booklibraryuiDetailSecondaryReadingListButtonLabel, @NonNull LinearLayout booklibraryuiDetailSecondaryDownloadButton, @NonNull ImageView booklibraryuiDetailSecondaryDownloadButtonBackground, @NonNull ProgressBar booklibraryuiDetailSecondaryProgress, @NonNull TextView booklibraryuiDetailSecondaryDownloadButtonLabel, @NonNull LinearLayout booklibraryuiDetailSecondaryRateButton, @NonNull ImageView booklibraryuiDetailSecondaryRateButtonBackground, @NonNull TextView booklibraryuiDetailSecondaryRateButtonLabel, @NonNull TextView booklibraryuiDetailReviewCount, @NonNull TextView booklibraryuiDetailHeaderDescription) {
        this.rootView = rootView;
        this.bookDetailsBlurredCover = bookDetailsBlurredCover;
        this.bookDetailsCoverGradient = bookDetailsCoverGradient;
        this.booklibraryuiDetailTopContainer = booklibraryuiDetailTopContainer;
        this.bookDetailsCover = bookDetailsCover;
        this.booklibraryuiProgressOverlay = booklibraryuiProgressOverlay;
        this.bookDetailsUpcomingTitle = bookDetailsUpcomingTitle;
        this.booklibraryuiDetailTitleAuthorContainer = booklibraryuiDetailTitleAuthorContainer;
        this.bookDetailsListenButton = bookDetailsListenButton;
        this.bookDetailsReadButton = bookDetailsReadButton;
        this.bookDetailsEditionButton = bookDetailsEditionButton;
        this.bookDetailsEpub3Button = bookDetailsEpub3Button;
        this.booklibraryuiSecondaryGradient = booklibraryuiSecondaryGradient;
        this.booklibraryuiDetailDownloadReviewContainer = booklibraryuiDetailDownloadReviewContainer;
        this.booklibraryuiDetailSecondaryContainer = booklibraryuiDetailSecondaryContainer;
        this.booklibraryuiDetailSecondaryReadingListButton = booklibraryuiDetailSecondaryReadingListButton;
        this.booklibraryuiDetailSecondaryReadingListButtonBackground = booklibraryuiDetailSecondaryReadingListButtonBackground;
        this.booklibraryuiDetailSecondaryReadingListButtonLabel = booklibraryuiDetailSecondaryReadingListButtonLabel;
        this.booklibraryuiDetailSecondaryDownloadButton = booklibraryuiDetailSecondaryDownloadButton;
        this.booklibraryuiDetailSecondaryDownloadButtonBackground = booklibraryuiDetailSecondaryDownloadButtonBackground;
        this.booklibraryuiDetailSecondaryProgress = booklibraryuiDetailSecondaryProgress;
        this.booklibraryuiDetailSecondaryDownloadButtonLabel = booklibraryuiDetailSecondaryDownloadButtonLabel;
        this.booklibraryuiDetailSecondaryRateButton = booklibraryuiDetailSecondaryRateButton;
        this.booklibraryuiDetailSecondaryRateButtonBackground = booklibraryuiDetailSecondaryRateButtonBackground;
        this.booklibraryuiDetailSecondaryRateButtonLabel = booklibraryuiDetailSecondaryRateButtonLabel;
        this.booklibraryuiDetailReviewCount = booklibraryuiDetailReviewCount;
        this.booklibraryuiDetailHeaderDescription = booklibraryuiDetailHeaderDescription;
    }

    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BooklibraryuiDetailCoverHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        // Shorthand for inflating without a parent: no layout params come from a parent and
        // nothing is attached.
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated unattached and added to parent only when asked; attachToParent true
     * with a null parent throws NullPointerException.
     */
    @NonNull
    public static BooklibraryuiDetailCoverHeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // parent, when given, supplies layout params to the inflated root; false keeps it detached
        // until the addView below.
        View root = inflater.inflate(R.layout.booklibraryui_detail_cover_header, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Inflation does not check the ids; bind does, so a layout missing a view fails here
        // rather than in inflater.inflate.
        return bind(root);
    }

    /**
     * Looks up every bound view under rootView; the first missing one is named in the exception.
     */
    @NonNull
    public static BooklibraryuiDetailCoverHeaderBinding bind(@NonNull View rootView) {
        int id;
        // Labelled block: every failed lookup breaks out with id still naming the view that
        // failed; the success path returns inside, so the code after the block runs only on a
        // miss.
        missingId: {
            id = R.id.book_details_blurred_cover;
            // findChildViewById returns null when nothing under rootView has this id; the generic
            // result is cast on assignment, so an id used by another widget type throws
            // ClassCastException instead of breaking out.
            ImageView bookDetailsBlurredCover = ViewBindings.findChildViewById(rootView, id);
            if (bookDetailsBlurredCover == null) {
                break missingId;
            }

            id = R.id.book_details_cover_gradient;
            View bookDetailsCoverGradient = ViewBindings.findChildViewById(rootView, id);
            if (bookDetailsCoverGradient == null) {
                break missingId;
            }

            id = R.id.booklibraryui_detail_top_container;
            LinearLayout booklibraryuiDetailTopContainer = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailTopContainer == null) {
                break missingId;
            }

            id = R.id.book_details_cover;
            ImageView bookDetailsCover = ViewBindings.findChildViewById(rootView, id);
            if (bookDetailsCover == null) {
                break missingId;
            }

            id = R.id.booklibraryui_progress_overlay;
            // Fetched first as a plain View so that a missing overlay breaks out and is reported
            // like any other id.
            View booklibraryuiProgressOverlayView = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiProgressOverlayView == null) {
                break missingId;
            }
            // Wraps the found view in its own binding; any exception the nested bind throws passes
            // straight out of this method, since nothing here catches it.
            BooklibraryuiProgressOverlayBinding booklibraryuiProgressOverlay = BooklibraryuiProgressOverlayBinding.bind(booklibraryuiProgressOverlayView);

            // id changes only after the nested bind, so from here on a miss reports this title id,
            // not the overlay's.
            id = R.id.book_details_upcoming_title;
            TextView bookDetailsUpcomingTitle = ViewBindings.findChildViewById(rootView, id);
            if (bookDetailsUpcomingTitle == null) {
                break missingId;
            }

            id = R.id.booklibraryui_detail_title_author_container;
            FrameLayout booklibraryuiDetailTitleAuthorContainer = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailTitleAuthorContainer == null) {
                break missingId;
            }

            id = R.id.book_details_listen_button;
            Button bookDetailsListenButton = ViewBindings.findChildViewById(rootView, id);
            if (bookDetailsListenButton == null) {
                break missingId;
            }

            id = R.id.book_details_read_button;
            Button bookDetailsReadButton = ViewBindings.findChildViewById(rootView, id);
            if (bookDetailsReadButton == null) {
                break missingId;
            }

            id = R.id.book_details_edition_button;
            Button bookDetailsEditionButton = ViewBindings.findChildViewById(rootView, id);
            if (bookDetailsEditionButton == null) {
                break missingId;
            }

            id = R.id.book_details_epub3_button;
            Button bookDetailsEpub3Button = ViewBindings.findChildViewById(rootView, id);
            if (bookDetailsEpub3Button == null) {
                break missingId;
            }

            id = R.id.booklibraryui_secondary_gradient;
            View booklibraryuiSecondaryGradient = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiSecondaryGradient == null) {
                break missingId;
            }

            id = R.id.booklibraryui_detail_download_review_container;
            LinearLayout booklibraryuiDetailDownloadReviewContainer = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailDownloadReviewContainer == null) {
                break missingId;
            }

            id = R.id.booklibraryui_detail_secondary_container;
            LinearLayout booklibraryuiDetailSecondaryContainer = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailSecondaryContainer == null) {
                break missingId;
            }

            id = R.id.booklibraryui_detail_secondary_reading_list_button;
            LinearLayout booklibraryuiDetailSecondaryReadingListButton = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailSecondaryReadingListButton == null) {
                break missingId;
            }

            // Background and label are searched from rootView, not from the reading list button
            // layout found just above.
            id = R.id.booklibraryui_detail_secondary_reading_list_button_background;
            ImageView booklibraryuiDetailSecondaryReadingListButtonBackground = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailSecondaryReadingListButtonBackground == null) {
                break missingId;
            }

            id = R.id.booklibraryui_detail_secondary_reading_list_button_label;
            TextView booklibraryuiDetailSecondaryReadingListButtonLabel = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailSecondaryReadingListButtonLabel == null) {
                break missingId;
            }

            id = R.id.booklibraryui_detail_secondary_download_button;
            LinearLayout booklibraryuiDetailSecondaryDownloadButton = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailSecondaryDownloadButton == null) {
                break missingId;
            }

            id = R.id.booklibraryui_detail_secondary_download_button_background;
            ImageView booklibraryuiDetailSecondaryDownloadButtonBackground = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailSecondaryDownloadButtonBackground == null) {
                break missingId;
            }

            id = R.id.booklibraryui_detail_secondary_progress;
            ProgressBar booklibraryuiDetailSecondaryProgress = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailSecondaryProgress == null) {
                break missingId;
            }

            id = R.id.booklibraryui_detail_secondary_download_button_label;
            TextView booklibraryuiDetailSecondaryDownloadButtonLabel = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailSecondaryDownloadButtonLabel == null) {
                break missingId;
            }

            id = R.id.booklibraryui_detail_secondary_rate_button;
            LinearLayout booklibraryuiDetailSecondaryRateButton = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailSecondaryRateButton == null) {
                break missingId;
            }

            id = R.id.booklibraryui_detail_secondary_rate_button_background;
            ImageView booklibraryuiDetailSecondaryRateButtonBackground = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailSecondaryRateButtonBackground == null) {
                break missingId;
            }

            id = R.id.booklibraryui_detail_secondary_rate_button_label;
            TextView booklibraryuiDetailSecondaryRateButtonLabel = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailSecondaryRateButtonLabel == null) {
                break missingId;
            }

            id = R.id.booklibraryui_detail_review_count;
            TextView booklibraryuiDetailReviewCount = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailReviewCount == null) {
                break missingId;
            }

            id = R.id.booklibraryui_detail_header_description;
            TextView booklibraryuiDetailHeaderDescription = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailHeaderDescription == null) {
                break missingId;
            }

            // Reached only after all twenty-six lookups and the nested overlay bind have
            // succeeded.
            return new BooklibraryuiDetailCoverHeaderBinding((FrameLayout) rootView, bookDetailsBlurredCover, bookDetailsCoverGradient, booklibraryuiDetailTopContainer, bookDetailsCover, booklibraryuiProgressOverlay, bookDetailsUpcomingTitle, booklibraryuiDetailTitleAuthorContainer, bookDetailsListenButton, bookDetailsReadButton, bookDetailsEditionButton, bookDetailsEpub3Button, booklibraryuiSecondaryGradient, booklibraryuiDetailDownloadReviewContainer, booklibraryuiDetailSecondaryContainer, booklibraryuiDetailSecondaryReadingListButton, booklibraryuiDetailSecondaryReadingListButtonBackground, booklibraryuiDetailSecondaryReadingListButtonLabel, booklibraryuiDetailSecondaryDownloadButton, booklibraryuiDetailSecondaryDownloadButtonBackground, booklibraryuiDetailSecondaryProgress, booklibraryuiDetailSecondaryDownloadButtonLabel, booklibraryuiDetailSecondaryRateButton, booklibraryuiDetailSecondaryRateButtonBackground, booklibraryuiDetailSecondaryRateButtonLabel, booklibraryuiDetailReviewCount, booklibraryuiDetailHeaderDescription);
        }
        // Example: if the review count is absent, every earlier lookup succeeds, id holds
        // R.id.booklibraryui_detail_review_count at the break, and getResourceName turns it into
        // its package:id/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
