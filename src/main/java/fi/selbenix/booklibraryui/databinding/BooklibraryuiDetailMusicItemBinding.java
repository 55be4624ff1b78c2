/*
 * Turns one inflated row layout into typed view fields: inflate builds the tree and passes its
 * root to bind, which looks up seven child views by id in a fixed order, stops at the first one
 * missing, and hands all seven with the LinearLayout root to the private constructor. Callers may
 * also call bind directly on a row that was inflated elsewhere.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import fi.selbenix.booklibraryui.R;

/**
 * Holds the views of booklibraryui_detail_music_item: one episode row with its cover, play and
 * playing indicators, title and description.
 */
public final class BooklibraryuiDetailMusicItemBinding implements ViewBinding {
    /**
     * Typed LinearLayout because bind casts the root to it; another top-level type throws
     * ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Plain View, so the divider's widget type in the layout does not matter.
     */
    @NonNull
    public final View booklibraryuiDetailMusicItemTopDivider;

    /**
     * Both the FrameLayout container and the cover image are required, each under its own id.
     */
    @NonNull
    public final FrameLayout booklibraryuiDetailMusicItemCoverContainer;

    @NonNull
    public final ImageView booklibraryuiDetailMusicItemCover;

    /**
     * Play and playing are two distinct ImageViews with their own ids; bind needs both present,
     * whatever their visibility.
     */
    @NonNull
    public final ImageView booklibraryuiDetailMusicItemPlay;

    @NonNull
    public final ImageView booklibraryuiDetailMusicItemPlaying;

    @NonNull
    public final TextView booklibraryuiDetailMusicItemTitle;

    /**
     * Last lookup in bind, so a layout missing only this view fails after all six earlier lookups
     * have run.
     */
    @NonNull
    public final TextView booklibraryuiDetailMusicItemArtist;

    /**
     * Private; bind is the only caller and passes arguments in lookup order, each already checked
     * non-null.
     */
    private BooklibraryuiDetailMusicItemBinding(@NonNull LinearLayout rootView, @NonNull View booklibraryuiDetailMusicItemTopDivider, @NonNull FrameLayout booklibraryuiDetailMusicItemCoverContainer, @NonNull ImageView booklibraryuiDetailMusicItemCover, @NonNull ImageView booklibraryuiDetailMusicItemPlay, @NonNull ImageView booklibraryuiDetailMusicItemPlaying, @NonNull TextView booklibraryuiDetailMusicItemTitle, @NonNull TextView booklibraryuiDetailMusicItemArtist) {
        this.rootView = rootView;
        this.booklibraryuiDetailMusicItemTopDivider = booklibraryuiDetailMusicItemTopDivider;
        this.booklibraryuiDetailMusicItemCoverContainer = booklibraryuiDetailMusicItemCoverContainer;
        this.booklibraryuiDetailMusicItemCover = booklibraryuiDetailMusicItemCover;
        this.booklibraryuiDetailMusicItemPlay = booklibraryuiDetailMusicItemPlay;
        this.booklibraryuiDetailMusicItemPlaying = booklibraryuiDetailMusicItemPlaying;
        this.booklibraryuiDetailMusicItemTitle = booklibraryuiDetailMusicItemTitle;
        this.booklibraryuiDetailMusicItemArtist = booklibraryuiDetailMusicItemArtist;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BooklibraryuiDetailMusicItemBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent: the root gets no layout params from one and is not attached.
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated unattached and added to parent only when asked; attachToParent true
     * with a null parent throws NullPointerException.
     */
    @NonNull
    public static BooklibraryuiDetailMusicItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // false keeps the new root detached while still letting parent supply its layout params;
        // attaching happens in the addView below.
        View root = inflater.inflate(R.layout.booklibraryui_detail_music_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Every path, attached or not, goes through bind, so the id checks run for each inflation.
        return bind(root);
    }

    /**
     * Looks up every bound view under rootView; the first missing one is named in the exception.
     */
    @NonNull
    public static BooklibraryuiDetailMusicItemBinding bind(@NonNull View rootView) {
        int id;
        // Labelled block: a failed lookup breaks out with id still holding the failing id; success
        // returns inside the block, so the code after it runs only on failure.
        missingId: {
            id = R.id.booklibraryui_detail_music_item_top_divider;
            // findChildViewById returns null when no view under rootView carries the id; the
            // generic return is cast on assignment, so a wrong widget type raises
            // ClassCastException rather than a break.
            View booklibraryuiDetailMusicItemTopDivider = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailMusicItemTopDivider == null) {
                break missingId;
            }

            id = R.id.booklibraryui_detail_music_item_cover_container;
            FrameLayout booklibraryuiDetailMusicItemCoverContainer = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailMusicItemCoverContainer == null) {
                break missingId;
            }

            id = R.id.booklibraryui_detail_music_item_cover;
            ImageView booklibraryuiDetailMusicItemCover = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailMusicItemCover == null) {
                break missingId;
            }

            id = R.id.booklibraryui_detail_music_item_play;
            ImageView booklibraryuiDetailMusicItemPlay = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailMusicItemPlay == null) {
                break missingId;
            }

            id = R.id.booklibraryui_detail_music_item_playing;
            ImageView booklibraryuiDetailMusicItemPlaying = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailMusicItemPlaying == null) {
                break missingId;
            }

            id = R.id.booklibraryui_detail_music_item_title;
            TextView booklibraryuiDetailMusicItemTitle = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailMusicItemTitle == null) {
                break missingId;
            }

            id = R.id.booklibraryui_detail_music_item_artist;
            TextView booklibraryuiDetailMusicItemArtist = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiDetailMusicItemArtist == null) {
                break missingId;
            }

            return new BooklibraryuiDetailMusicItemBinding((LinearLayout) rootView, booklibraryuiDetailMusicItemTopDivider, booklibraryuiDetailMusicItemCoverContainer, booklibraryuiDetailMusicItemCover, booklibraryuiDetailMusicItemPlay, booklibraryuiDetailMusicItemPlaying, booklibraryuiDetailMusicItemTitle, booklibraryuiDetailMusicItemArtist);
        }
        // Example: with the playing image missing, id is
        // R.id.booklibraryui_detail_music_item_playing at the break and the message carries its
        // package:id/entry resource name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
