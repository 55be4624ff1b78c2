/*
 * Binds the issue item layout to typed references to its root and six children: image, loading
 * frame, name, progress bar, progress text and selection overlay. inflate creates the tree and
 * passes it to bind. bind looks up the children one by one, returns a holder only when all six
 * exist, and otherwise throws, naming the first missing id. Each binding keeps references into the
 * one tree it was created from, so a new tree needs a new bind call.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import fi.selbenix.maggio.library.standalone.R;
import androidx.viewbinding.ViewBindings;


public final class MIssueViewBinding {
    /**
     * Typed LinearLayout, matching the cast in bind; getRoot returns this same view.
     */
    private final LinearLayout rootView;

    public final ImageView mImage;

    public final FrameLayout mIssueLoadingProgress;

    public final TextView mName;

    /**
     * The lookup for this field casts to the androidx ContentLoadingProgressBar class, so the
     * layout must use that class or a subclass for m_progress.
     */
    public final ContentLoadingProgressBar mProgress;

    public final TextView mProgressText;

    public final LinearLayout mSelectedIssueOverlay;

    private MIssueViewBinding(LinearLayout rootView, ImageView mImage,
            FrameLayout mIssueLoadingProgress, TextView mName, ContentLoadingProgressBar mProgress,
            TextView mProgressText, LinearLayout mSelectedIssueOverlay) {
        this.rootView = rootView;
        this.mImage = mImage;
        this.mIssueLoadingProgress = mIssueLoadingProgress;
        this.mName = mName;
        this.mProgress = mProgress;
        this.mProgressText = mProgressText;
        this.mSelectedIssueOverlay = mSelectedIssueOverlay;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static MIssueViewBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MIssueViewBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout parameters for the root. Attaching happens in the branch
        // below, which needs a non-null parent.
        View root = inflater.inflate(R.layout.m_issue_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MIssueViewBinding bind(View rootView) {
        int id;
        missingId: {
            // The six checks run in a fixed order, and each sets id first so the error path can
            // name the view that failed.
            id = R.id.m_image;
            ImageView mImage = ViewBindings.findChildViewById(rootView, R.id.m_image);
            if (mImage == null) {
                break missingId;
            }
            id = R.id.m_issue_loading_progress;
            FrameLayout mIssueLoadingProgress = ViewBindings.findChildViewById(rootView, R.id.m_issue_loading_progress);
            if (mIssueLoadingProgress == null) {
                break missingId;
            }
            id = R.id.m_name;
            TextView mName = ViewBindings.findChildViewById(rootView, R.id.m_name);
            if (mName == null) {
                break missingId;
            }
            id = R.id.m_progress;
            // findChildViewById is generic, so the cast happens at this assignment. A view with
            // this id but of another class therefore throws ClassCastException rather than the
            // missing-view exception.
            ContentLoadingProgressBar mProgress = ViewBindings.findChildViewById(rootView, R.id.m_progress);
            if (mProgress == null) {
                break missingId;
            }
            id = R.id.m_progress_text;
            TextView mProgressText = ViewBindings.findChildViewById(rootView, R.id.m_progress_text);
            if (mProgressText == null) {
                break missingId;
            }
            // The last check; passing it means every field of the holder is non-null.
            id = R.id.m_selected_issue_overlay;
            LinearLayout mSelectedIssueOverlay = ViewBindings.findChildViewById(rootView, R.id.m_selected_issue_overlay);
            if (mSelectedIssueOverlay == null) {
                break missingId;
            }
            return new MIssueViewBinding((LinearLayout) rootView, mImage, mIssueLoadingProgress,
                    mName, mProgress, mProgressText, mSelectedIssueOverlay);
        }
        // For example, if m_name is missing, the image and loading frame are already found, id is
        // R.id.m_name, and the progress views are never looked up.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }
}
