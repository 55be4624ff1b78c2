/*
 * Binds the miniplayer layout, whose LinearLayout root also fills the booklibraryuiMiniplayer
 * field. bind looks up the progress bar container, progress bar, title, remaining-time text and
 * the two image buttons by ID. It runs both on its own after inflate and nested, when the main
 * layout binding passes it the view found under booklibraryui_miniplayer. A missing child makes it
 * throw a NullPointerException naming that child's resource.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import fi.selbenix.booklibraryui.R;

/**
 * Holds the views of booklibraryui_miniplayer: the progress bar row (moved to the top or bottom by the
 * miniplayer controller), the title, the remaining time and the play/pause and close buttons.
 */
public final class BooklibraryuiMiniplayerBinding implements ViewBinding {
    /**
     * getRoot returns this; it is the same object as booklibraryuiMiniplayer.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Not a looked-up child: bind sets it from the cast root view.
     */
    @NonNull
    public final LinearLayout booklibraryuiMiniplayer;

    @NonNull
    public final FrameLayout booklibraryuiMiniplayerProgressBarContainer;

    @NonNull
    public final ProgressBar booklibraryuiMiniplayerProgressBar;

    @NonNull
    public final TextView booklibraryuiMiniplayerTitle;

    @NonNull
    public final TextView booklibraryuiMiniplayerRemaining;

    @NonNull
    public final ImageButton booklibraryuiMiniplayerPlayPause;

    @NonNull
    public final ImageButton booklibraryuiMiniplayerClose;

    private BooklibraryuiMiniplayerBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout booklibraryuiMiniplayer, @NonNull FrameLayout booklibraryuiMiniplayerProgressBarContainer, @NonNull ProgressBar booklibraryuiMiniplayerProgressBar, @NonNull TextView booklibraryuiMiniplayerTitle, @NonNull TextView booklibraryuiMiniplayerRemaining, @NonNull ImageButton booklibraryuiMiniplayerPlayPause, @NonNull ImageButton booklibraryuiMiniplayerClose) {
        this.rootView = rootView;
        this.booklibraryuiMiniplayer = booklibraryuiMiniplayer;
        this.booklibraryuiMiniplayerProgressBarContainer = booklibraryuiMiniplayerProgressBarContainer;
        this.booklibraryuiMiniplayerProgressBar = booklibraryuiMiniplayerProgressBar;
        this.booklibraryuiMiniplayerTitle = booklibraryuiMiniplayerTitle;
        this.booklibraryuiMiniplayerRemaining = booklibraryuiMiniplayerRemaining;
        this.booklibraryuiMiniplayerPlayPause = booklibraryuiMiniplayerPlayPause;
        this.booklibraryuiMiniplayerClose = booklibraryuiMiniplayerClose;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BooklibraryuiMiniplayerBinding inflate(@NonNull LayoutInflater inflater) {
        // Detached inflation with no container layout params.
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated unattached and added to parent only when asked; attachToParent true
     * with a null parent throws NullPointerException.
     */
    @NonNull
    public static BooklibraryuiMiniplayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // parent, if any, shapes layout params only; the addView below does the attaching.
        View root = inflater.inflate(R.layout.booklibraryui_miniplayer, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up every bound view under rootView; the first missing one is named in the exception.
     */
    @NonNull
    public static BooklibraryuiMiniplayerBinding bind(@NonNull View rootView) {
        // The cast runs before any lookup, so a root that is not a LinearLayout throws
        // ClassCastException even if children are missing; it also makes rootView and
        // booklibraryuiMiniplayer one object.
        LinearLayout booklibraryuiMiniplayer = (LinearLayout) rootView;
        int id;
        // id is set before each lookup so a break leaves it naming the first missing child; later
        // children are not searched.
        missingId: {
            id = R.id.booklibraryui_miniplayer_progress_bar_container;
            // When reached from the main layout binding, the search is confined to the miniplayer
            // subtree, since rootView is that subtree's root.
            FrameLayout booklibraryuiMiniplayerProgressBarContainer = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiMiniplayerProgressBarContainer == null) {
                break missingId;
            }

            id = R.id.booklibraryui_miniplayer_progress_bar;
            ProgressBar booklibraryuiMiniplayerProgressBar = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiMiniplayerProgressBar == null) {
                break missingId;
            }

            id = R.id.booklibraryui_miniplayer_title;
            TextView booklibraryuiMiniplayerTitle = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiMiniplayerTitle == null) {
                break missingId;
            }

            id = R.id.booklibraryui_miniplayer_remaining;
            TextView booklibraryuiMiniplayerRemaining = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiMiniplayerRemaining == null) {
                break missingId;
            }

            id = R.id.booklibraryui_miniplayer_play_pause;
            ImageButton booklibraryuiMiniplayerPlayPause = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiMiniplayerPlayPause == null) {
                break missingId;
            }

            id = R.id.booklibraryui_miniplayer_close;
            // Last required child; if only the close button is absent, id holds
            // booklibraryui_miniplayer_close and the five earlier lookups have already succeeded.
            ImageButton booklibraryuiMiniplayerClose = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiMiniplayerClose == null) {
                break missingId;
            }

            // The root is passed twice, as rootView and as booklibraryuiMiniplayer; this cast
            // repeats the one made at the top.
            return new BooklibraryuiMiniplayerBinding((LinearLayout) rootView, booklibraryuiMiniplayer, booklibraryuiMiniplayerProgressBarContainer, booklibraryuiMiniplayerProgressBar, booklibraryuiMiniplayerTitle, booklibraryuiMiniplayerRemaining, booklibraryuiMiniplayerPlayPause, booklibraryuiMiniplayerClose);
        }
        // Builds a readable message from the resource name; when called nested, this exception
        // propagates out of the main layout's bind unchanged.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
