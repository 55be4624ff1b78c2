/*
 * Gives typed access to the 26 views of the audiobook player layout plus its FrameLayout root.
 * inflate creates activity_audiobook_player, adds it to a parent on request, and hands the root to
 * bind. bind looks up the views by id in a fixed order and calls the private constructor only when
 * every lookup returned a view. The constructor stores them in final fields, so a binding never
 * holds a partly bound layout.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import fi.selbenix.booklibraryui.R;

/**
 * Holds the views of activity_audiobook_player: the (blurred) cover, title labels, seek bar with its
 * time labels, playback controls, the no-connection notice and the table of contents panel.
 */
public final class ActivityAudiobookPlayerBinding implements ViewBinding {
    /**
     * Private and reached through getRoot; typed FrameLayout because bind casts the root to it.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Each public field holds the view found under the id with the same words in snake case, e.g.
     * audiobooksTocView from R.id.audiobooks_toc_view. None of them changes after construction.
     */
    @NonNull
    public final ImageView audiobooksBlurredCover;

    /**
     * Typed as plain View, so any view class under this id binds, and callers get only View
     * methods without a cast.
     */
    @NonNull
    public final View audiobooksCoverGradient;

    /**
     * Bound from R.id.container, the only id here without the audiobooks_ prefix.
     */
    @NonNull
    public final LinearLayout container;

    @NonNull
    public final ImageButton audiobooksCloseButton;

    /**
     * A Button, while the other tap controls here are ImageButtons; Button extends TextView, so it
     * can carry a text label.
     */
    @NonNull
    public final Button audiobooksSpeedButton;

    @NonNull
    public final ImageButton audiobooksSleepTimerIconButton;

    @NonNull
    public final ImageButton audiobooksTocButton;

    @NonNull
    public final FrameLayout audiobooksCoverContainer;

    @NonNull
    public final ImageView audiobooksCoverImage;

    @NonNull
    public final TextView audiobooksBookTitleLabel;

    @NonNull
    public final TextView audiobooksAuthorLabel;

    @NonNull
    public final TextView audiobooksTrackTitleLabel;

    /**
     * Its range and change listener are not set by this class.
     */
    @NonNull
    public final SeekBar audiobooksPositionSeekBar;

    @NonNull
    public final TextView audiobooksSeekBarPositionLabel;

    @NonNull
    public final TextView audiobooksSeekBarTotalTimeRemainingLabel;

    @NonNull
    public final TextView audiobooksSeekBarRemainingLabel;

    @NonNull
    public final LinearLayout audiobooksPlayControlsContainer;

    @NonNull
    public final ImageButton audiobooksSkipPreviousButton;

    @NonNull
    public final ImageButton audiobooksRewindButton;

    @NonNull
    public final ImageButton audiobooksPlayPauseButton;

    @NonNull
    public final ImageButton audiobooksForwardButton;

    @NonNull
    public final ImageButton audiobooksSkipNextButton;

    @NonNull
    public final LinearLayout audiobooksNoConnectionContainer;

    @NonNull
    public final TextView audiobooksNoConnectionLabel;

    @NonNull
    public final TextView audiobooksTocHeader;

    /**
     * This class sets neither an adapter nor a layout manager; a RecyclerView shows nothing until
     * both are given.
     */
    @NonNull
    public final RecyclerView audiobooksTocView;

    private ActivityAudiobookPlayerBinding(@NonNull FrameLayout rootView, @NonNull ImageView audiobooksBlurredCover, @NonNull View audiobooksCoverGradient, @NonNull LinearLayout container, @NonNull ImageButton audiobooksCloseButton, @NonNull Button audiobooksSpeedButton, @NonNull ImageButton audiobooksSleepTimerIconButton, @NonNull ImageButton audiobooksTocButton, @NonNull FrameLayout audiobooksCoverContainer, @NonNull ImageView audiobooksCoverImage, @NonNull TextView audiobooksBookTitleLabel, @NonNull TextView audiobooksAuthorLabel, @NonNull TextView audiobooksTrackTitleLabel, @NonNull SeekBar audiobooksPositionSeekBar, @NonNull TextView audiobooksSeekBarPositionLabel, @NonNull TextView audiobooksSeekBarTotalTimeRemainingLabel, @NonNull TextView audiobooksSeekBarRemainingLabel, @NonNull LinearLayout audiobooksPlayControlsContainer, @NonNull ImageButton audiobooksSkipPreviousButton, @NonNull ImageButton audiobooksRewindButton, @NonNull ImageButton audiobooksPlayPauseButton, @NonNull ImageButton audiobooksForwardButton, @NonNull ImageButton audiobooksSkipNextButton, @NonNull LinearLayout audiobooksNoConnectionContainer, @NonNull TextView audiobooksNoConnectionLabel, @NonNull TextView audiobooksTocHeader, @NonNull RecyclerView audiobooksTocView) {
        this.rootView = rootView;
        this.audiobooksBlurredCover = audiobooksBlurredCover;
        this.audiobooksCoverGradient = audiobooksCoverGradient;
        this.container = container;
        this.audiobooksCloseButton = audiobooksCloseButton;
        this.audiobooksSpeedButton = audiobooksSpeedButton;
        this.audiobooksSleepTimerIconButton = audiobooksSleepTimerIconButton;
        this.audiobooksTocButton = audiobooksTocButton;
        this.audiobooksCoverContainer = audiobooksCoverContainer;
        this.audiobooksCoverImage = audiobooksCoverImage;
        this.audiobooksBookTitleLabel = audiobooksBookTitleLabel;
        this.audiobooksAuthorLabel = audiobooksAuthorLabel;
        this.audiobooksTrackTitleLabel = audiobooksTrackTitleLabel;
        this.audiobooksPositionSeekBar = audiobooksPositionSeekBar;
        this.audiobooksSeekBarPositionLabel = audiobooksSeekBarPositionLabel;
        this.audiobooksSeekBarTotalTimeRemainingLabel = audiobooksSeekBarTotalTimeRemainingLabel;
        this.audiobooksSeekBarRemainingLabel = audiobooksSeekBarRemainingLabel;
        this.audiobooksPlayControlsContainer = audiobooksPlayControlsContainer;
        this.audiobooksSkipPreviousButton = audiobooksSkipPreviousButton;
        this.audiobooksRewindButton = audiobooksRewindButton;
        this.audiobooksPlayPauseButton = audiobooksPlayPauseButton;
        this.audiobooksForwardButton = audiobooksForwardButton;
        this.audiobooksSkipNextButton = audiobooksSkipNextButton;
        this.audiobooksNoConnectionContainer = audiobooksNoConnectionContainer;
        this.audiobooksNoConnectionLabel = audiobooksNoConnectionLabel;
        this.audiobooksTocHeader = audiobooksTocHeader;
        this.audiobooksTocView = audiobooksTocView;
    }

    /**
     * Returns the same root that was passed to bind, whether or not inflate attached it to a
     * parent.
     */
    @NonNull
    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Shorthand for inflate with no parent and no attaching.
     */
    @NonNull
    public static ActivityAudiobookPlayerBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the inflater has nothing to build layout params from, so the root's
        // layout_ attributes in the XML are ignored.
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated unattached and added to parent only when asked; attachToParent true
     * with a null parent throws NullPointerException.
     */
    @NonNull
    public static ActivityAudiobookPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false still lets the inflater build layout params of
        // the parent's type for the root, while the adding is left to the next step.
        View root = inflater.inflate(R.layout.activity_audiobook_player, parent, false);
        if (attachToParent) {
            // The view is added before bind runs, so if a view is missing the exception is thrown
            // with root already inside parent.
            parent.addView(root);
        }
        // bind gets the inflated root, not parent, so the lookups stay within this layout even
        // when it is attached.
        return bind(root);
    }

    /**
     * Looks up every bound view under rootView; the first missing one is named in the exception.
     */
    @NonNull
    public static ActivityAudiobookPlayerBinding bind(@NonNull View rootView) {
        // Declared before the labeled block so that the id of the failed lookup is still readable
        // after break.
        int id;
        // Each break leaves this block and skips the return at its end, falling through to the
        // throw below.
        missingId: {
            // Lookups run in field order. For example, with audiobooks_cover_image and
            // audiobooks_toc_view both absent, the cover image is the one named, because its
            // lookup comes first.
            id = R.id.audiobooks_blurred_cover;
            // findChildViewById searches the views under rootView, not rootView itself. The result
            // type is inferred from the variable, so a view of another class under this id fails
            // here with ClassCastException rather than with the missing-view message.
            ImageView audiobooksBlurredCover = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksBlurredCover == null) {
                break missingId;
            }

            id = R.id.audiobooks_cover_gradient;
            View audiobooksCoverGradient = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksCoverGradient == null) {
                break missingId;
            }

            // Found like the others even though its name has no prefix; the first LinearLayout
            // under this id in the tree is taken.
            id = R.id.container;
            LinearLayout container = ViewBindings.findChildViewById(rootView, id);
            if (container == null) {
                break missingId;
            }

            id = R.id.audiobooks_close_button;
            ImageButton audiobooksCloseButton = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksCloseButton == null) {
                break missingId;
            }

            id = R.id.audiobooks_speed_button;
            Button audiobooksSpeedButton = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksSpeedButton == null) {
                break missingId;
            }

            id = R.id.audiobooks_sleep_timer_icon_button;
            ImageButton audiobooksSleepTimerIconButton = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksSleepTimerIconButton == null) {
                break missingId;
            }

            id = R.id.audiobooks_toc_button;
            ImageButton audiobooksTocButton = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksTocButton == null) {
                break missingId;
            }

            id = R.id.audiobooks_cover_container;
            FrameLayout audiobooksCoverContainer = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksCoverContainer == null) {
                break missingId;
            }

            id = R.id.audiobooks_cover_image;
            ImageView audiobooksCoverImage = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksCoverImage == null) {
                break missingId;
            }

            id = R.id.audiobooks_book_title_label;
            TextView audiobooksBookTitleLabel = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksBookTitleLabel == null) {
                break missingId;
            }

            id = R.id.audiobooks_author_label;
            TextView audiobooksAuthorLabel = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksAuthorLabel == null) {
                break missingId;
            }

            id = R.id.audiobooks_track_title_label;
            TextView audiobooksTrackTitleLabel = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksTrackTitleLabel == null) {
                break missingId;
            }

            id = R.id.audiobooks_position_seek_bar;
            // The same type rule holds here: the layout must put a SeekBar, or a subclass, under
            // this id.
            SeekBar audiobooksPositionSeekBar = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksPositionSeekBar == null) {
                break missingId;
            }

            id = R.id.audiobooks_seek_bar_position_label;
            TextView audiobooksSeekBarPositionLabel = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksSeekBarPositionLabel == null) {
                break missingId;
            }

            id = R.id.audiobooks_seek_bar_total_time_remaining_label;
            TextView audiobooksSeekBarTotalTimeRemainingLabel = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksSeekBarTotalTimeRemainingLabel == null) {
                break missingId;
            }

            id = R.id.audiobooks_seek_bar_remaining_label;
            TextView audiobooksSeekBarRemainingLabel = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksSeekBarRemainingLabel == null) {
                break missingId;
            }

            id = R.id.audiobooks_play_controls_container;
            LinearLayout audiobooksPlayControlsContainer = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksPlayControlsContainer == null) {
                break missingId;
            }

            id = R.id.audiobooks_skip_previous_button;
            ImageButton audiobooksSkipPreviousButton = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksSkipPreviousButton == null) {
                break missingId;
            }

            id = R.id.audiobooks_rewind_button;
            ImageButton audiobooksRewindButton = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksRewindButton == null) {
                break missingId;
            }

            id = R.id.audiobooks_play_pause_button;
            ImageButton audiobooksPlayPauseButton = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksPlayPauseButton == null) {
                break missingId;
            }

            id = R.id.audiobooks_forward_button;
            ImageButton audiobooksForwardButton = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksForwardButton == null) {
                break missingId;
            }

            id = R.id.audiobooks_skip_next_button;
            ImageButton audiobooksSkipNextButton = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksSkipNextButton == null) {
                break missingId;
            }

            id = R.id.audiobooks_no_connection_container;
            LinearLayout audiobooksNoConnectionContainer = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksNoConnectionContainer == null) {
                break missingId;
            }

            id = R.id.audiobooks_no_connection_label;
            TextView audiobooksNoConnectionLabel = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksNoConnectionLabel == null) {
                break missingId;
            }

            id = R.id.audiobooks_toc_header;
            TextView audiobooksTocHeader = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksTocHeader == null) {
                break missingId;
            }

            id = R.id.audiobooks_toc_view;
            // Last lookup; reaching the next line means every one of the 26 views was found.
            RecyclerView audiobooksTocView = ViewBindings.findChildViewById(rootView, id);
            if (audiobooksTocView == null) {
                break missingId;
            }

            // The root is cast only after all lookups succeed; a root that is not a FrameLayout
            // fails here with ClassCastException, not the missing-view message.
            return new ActivityAudiobookPlayerBinding((FrameLayout) rootView, audiobooksBlurredCover, audiobooksCoverGradient, container, audiobooksCloseButton, audiobooksSpeedButton, audiobooksSleepTimerIconButton, audiobooksTocButton, audiobooksCoverContainer, audiobooksCoverImage, audiobooksBookTitleLabel, audiobooksAuthorLabel, audiobooksTrackTitleLabel, audiobooksPositionSeekBar, audiobooksSeekBarPositionLabel, audiobooksSeekBarTotalTimeRemainingLabel, audiobooksSeekBarRemainingLabel, audiobooksPlayControlsContainer, audiobooksSkipPreviousButton, audiobooksRewindButton, audiobooksPlayPauseButton, audiobooksForwardButton, audiobooksSkipNextButton, audiobooksNoConnectionContainer, audiobooksNoConnectionLabel, audiobooksTocHeader, audiobooksTocView);
        }
        // Turns the numeric id left by the failed step into a readable name of the form
        // package:id/entry for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // The exception type is NullPointerException even though nothing was dereferenced; the
        // message carries the name from the line above.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
