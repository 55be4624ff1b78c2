/*
 * Binds a toolbar layout whose RelativeLayout root also acts as the top scroll bar. inflate builds
 * the layout and passes the root to bind, which looks up the extra-content container, the scroll
 * indicator and its background, and the scroll-bar content area by id. The root is reused as
 * mTopScrollBar instead of being found as a child. bind throws a NullPointerException naming the
 * first id it fails to find, in the order the lookups appear.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;
import androidx.viewbinding.ViewBindings;


public final class MToolbarWithScrollIndicatorBinding implements ViewBinding {
    private final @NonNull RelativeLayout rootView;

    public final @NonNull FrameLayout mExtraContentContainer;

    public final @NonNull View mScrollIndicator;

    public final @NonNull View mScrollIndicatorBackground;

    /**
     * Same object as rootView, so moving, resizing or hiding it affects the whole inflated layout.
     */
    public final @NonNull RelativeLayout mTopScrollBar;

    public final @NonNull FrameLayout mTopScrollBarContent;

    private MToolbarWithScrollIndicatorBinding(@NonNull RelativeLayout rootView,
            @NonNull FrameLayout mExtraContentContainer, @NonNull View mScrollIndicator,
            @NonNull View mScrollIndicatorBackground, @NonNull RelativeLayout mTopScrollBar,
            @NonNull FrameLayout mTopScrollBarContent) {
        this.rootView = rootView;
        this.mExtraContentContainer = mExtraContentContainer;
        this.mScrollIndicator = mScrollIndicator;
        this.mScrollIndicatorBackground = mScrollIndicatorBackground;
        this.mTopScrollBar = mTopScrollBar;
        this.mTopScrollBarContent = mTopScrollBarContent;
    }

    @Override
    public @NonNull RelativeLayout getRoot() {
        return rootView;
    }

    public static @NonNull MToolbarWithScrollIndicatorBinding inflate(
            @NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent only shapes the layout params. The view is added to it by hand afterwards, and
     * only if attachToParent is true, in which case parent must not be null.
     */
    public static @NonNull MToolbarWithScrollIndicatorBinding inflate(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_toolbar_with_scroll_indicator, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each lookup first stores its id, so when a break leaves the block, id names the missing view
     * for the exception below.
     */
    public static @NonNull MToolbarWithScrollIndicatorBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first missing child view.
        int id;
        missingId: {
            id = R.id.m_extra_content_container;
            FrameLayout mExtraContentContainer = ViewBindings.findChildViewById(rootView, id);
            if (mExtraContentContainer == null) {
                break missingId;
            }

            id = R.id.m_scroll_indicator;
            View mScrollIndicator = ViewBindings.findChildViewById(rootView, id);
            if (mScrollIndicator == null) {
                break missingId;
            }

            id = R.id.m_scroll_indicator_background;
            View mScrollIndicatorBackground = ViewBindings.findChildViewById(rootView, id);
            if (mScrollIndicatorBackground == null) {
                break missingId;
            }

            // The cast sits between lookups. If the root is not a RelativeLayout, a
            // ClassCastException is raised after the first three children were found and before
            // the content area is searched.
            RelativeLayout rootView1 = (RelativeLayout) rootView;

            id = R.id.m_top_scroll_bar_content;
            FrameLayout mTopScrollBarContent = ViewBindings.findChildViewById(rootView, id);
            if (mTopScrollBarContent == null) {
                break missingId;
            }

            // rootView is cast again for the root field, so the same object ends up in both the
            // root and the mTopScrollBar field.
            return new MToolbarWithScrollIndicatorBinding((RelativeLayout) rootView, mExtraContentContainer, mScrollIndicator, mScrollIndicatorBackground, rootView1, mTopScrollBarContent);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
