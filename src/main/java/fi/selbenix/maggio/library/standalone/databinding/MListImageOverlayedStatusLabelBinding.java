/*
 * Binds the m_list_image_overlayed_status_label layout, whose FrameLayout root holds a status
 * label TextView. inflate creates the view tree and bind resolves the label by ID.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;
import androidx.viewbinding.ViewBindings;


public final class MListImageOverlayedStatusLabelBinding {
    private final FrameLayout rootView;
    public final TextView mNewsStatusLabel;
    public final FrameLayout mNewsStatusLabelContainer;

    private MListImageOverlayedStatusLabelBinding(FrameLayout rootView, TextView mNewsStatusLabel, FrameLayout mNewsStatusLabelContainer) {
        this.rootView = rootView;
        this.mNewsStatusLabel = mNewsStatusLabel;
        this.mNewsStatusLabelContainer = mNewsStatusLabelContainer;
    }

    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static MListImageOverlayedStatusLabelBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Attaching to the parent is done after inflating, so a non-null parent is required when
     * attachToParent is true.
     */
    public static MListImageOverlayedStatusLabelBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_list_image_overlayed_status_label, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MListImageOverlayedStatusLabelBinding bind(View rootView) {
        TextView mNewsStatusLabel = ViewBindings.findChildViewById(rootView, R.id.m_news_status_label);
        if (mNewsStatusLabel != null) {
            // No lookup is made for the container. The root serves as both rootView and
            // mNewsStatusLabelContainer, so getRoot() and that field return the same object, and
            // the label is the only view that can be reported missing.
            FrameLayout labelContainer = (FrameLayout) rootView;
            return new MListImageOverlayedStatusLabelBinding(labelContainer, mNewsStatusLabel, labelContainer);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(R.id.m_news_status_label)));
    }
}
