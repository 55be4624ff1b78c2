/*
 * Binds the views of one issue tile in a grid list. inflate creates the tile layout and hands its
 * root to bind, which finds each required child by id and keeps them all in one holder with final
 * fields. The root FrameLayout itself serves as mCardViewWrapper, so it is never looked up as a
 * child. bind stops at the first child it cannot find and throws a NullPointerException naming
 * that id, so a layout that drops or renames an id fails when it is bound, not later when a field
 * is used.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;
import androidx.viewbinding.ViewBindings;


public final class MRecyclerGridSpringboardItemIssueBinding implements ViewBinding {
    /**
     * Same object as the root view: bind passes the cast root here instead of searching for a
     * child with its own id.
     */
    public final @NonNull FrameLayout mCardViewWrapper;

    public final @NonNull ImageView mImage;

    public final @NonNull RelativeLayout mInfoArea;

    public final @NonNull FrameLayout mIssueLoadingProgress;

    /**
     * Filled from the view with id m_name, which the constructor parameter and the local in bind
     * call mLabel.
     */
    public final @NonNull TextView mName;

    public final @NonNull ContentLoadingProgressBar mProgress;

    public final @NonNull TextView mProgressText;

    public final @NonNull LinearLayout mSelectedIssueOverlay;

    private final @NonNull FrameLayout rootView;

    private MRecyclerGridSpringboardItemIssueBinding(@NonNull FrameLayout rootView,
            @NonNull FrameLayout mCardViewWrapper, @NonNull ImageView mImage,
            @NonNull RelativeLayout mInfoArea, @NonNull FrameLayout mIssueLoadingProgress,
            @NonNull TextView mLabel, @NonNull ContentLoadingProgressBar mProgress,
            @NonNull TextView mProgressText, @NonNull LinearLayout mSelectedIssueOverlay) {
        this.rootView = rootView;
        this.mCardViewWrapper = mCardViewWrapper;
        this.mImage = mImage;
        this.mInfoArea = mInfoArea;
        this.mIssueLoadingProgress = mIssueLoadingProgress;
        this.mName = mLabel;
        this.mProgress = mProgress;
        this.mProgressText = mProgressText;
        this.mSelectedIssueOverlay = mSelectedIssueOverlay;
    }

    @Override
    public @NonNull FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout params from a container until someone
     * adds it.
     */
    public static @NonNull MRecyclerGridSpringboardItemIssueBinding inflate(
            @NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static @NonNull MRecyclerGridSpringboardItemIssueBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToParent false lets the inflater build layout params for that
        // parent without adding the view. The view is added on the next line only when asked, so
        // parent must be non-null whenever attachToParent is true.
        View root = inflater.inflate(R.layout.m_recycler_grid_springboard_item_issue, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each step sets id before its lookup, so on a break id holds exactly the missing view's id.
     * The lookups run in a fixed order, so only the first missing child is reported. A root that
     * is not a FrameLayout throws ClassCastException at the first cast, before any lookup.
     */
    public static @NonNull MRecyclerGridSpringboardItemIssueBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing child view.
        int id;
        missingId: {
            FrameLayout rootView1 = (FrameLayout) rootView;

            id = R.id.m_image;
            ImageView mImage = ViewBindings.findChildViewById(rootView, id);
            if (mImage == null) {
                break missingId;
            }

            id = R.id.m_info_area;
            RelativeLayout mInfoArea = ViewBindings.findChildViewById(rootView, id);
            if (mInfoArea == null) {
                break missingId;
            }

            id = R.id.m_issue_loading_progress;
            FrameLayout mIssueLoadingProgress = ViewBindings.findChildViewById(rootView, id);
            if (mIssueLoadingProgress == null) {
                break missingId;
            }

            id = R.id.m_name;
            TextView mLabel = ViewBindings.findChildViewById(rootView, id);
            if (mLabel == null) {
                break missingId;
            }

            id = R.id.m_progress;
            ContentLoadingProgressBar mProgress = ViewBindings.findChildViewById(rootView, id);
            if (mProgress == null) {
                break missingId;
            }

            id = R.id.m_progress_text;
            TextView mProgressText = ViewBindings.findChildViewById(rootView, id);
            if (mProgressText == null) {
                break missingId;
            }

            id = R.id.m_selected_issue_overlay;
            LinearLayout mSelectedIssueOverlay = ViewBindings.findChildViewById(rootView, id);
            if (mSelectedIssueOverlay == null) {
                break missingId;
            }

            return new MRecyclerGridSpringboardItemIssueBinding((FrameLayout) rootView, rootView1, mImage,
                    mInfoArea, mIssueLoadingProgress, mLabel, mProgress, mProgressText,
                    mSelectedIssueOverlay);
        }
        // Turns the numeric id into its full resource name for the message, so a layout without
        // m_progress names that id instead of showing a bare integer.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
