/*
 * Holds the views of the news section front in one object: inflate builds the layout and passes
 * its root to bind, which looks up six child views in a fixed order and returns a binding only
 * when every one is found. Callers then reach the list, refresh container, progress bar, failure
 * text and both touch-intercepting containers through the public fields without further lookups.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

/**
 * View binding for m_fragment_n3k_list (the news section front): the pull-to-refresh list, its
 * progress and failure views, and the container of a view shown instead of the list.
 */
public final class MFragmentN3kListBinding implements ViewBinding {
    /**
     * The layout root, returned by getRoot; the six fields below are set together by bind and
     * never change afterwards.
     */
    private final FrameLayout rootView;
    public final TouchInterceptorFrameLayout mAlternateViewContainer;
    public final RecyclerView mN3kContentScrollView;
    public final TouchInterceptorFrameLayout mN3kContentView;
    public final TextView mNewsLoadingFailed;
    public final SwipeRefreshLayout mNewsListRefreshContainer;
    public final ProgressBar mNewsProgressbar;

    private MFragmentN3kListBinding(FrameLayout rootView, TouchInterceptorFrameLayout mAlternateViewContainer,
            RecyclerView mN3kContentScrollView, TouchInterceptorFrameLayout mN3kContentView, TextView mNewsLoadingFailed,
            SwipeRefreshLayout mNewsListRefreshContainer, ProgressBar mNewsProgressbar) {
        this.rootView = rootView;
        this.mAlternateViewContainer = mAlternateViewContainer;
        this.mN3kContentScrollView = mN3kContentScrollView;
        this.mN3kContentView = mN3kContentView;
        this.mNewsLoadingFailed = mNewsLoadingFailed;
        this.mNewsListRefreshContainer = mNewsListRefreshContainer;
        this.mNewsProgressbar = mNewsProgressbar;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    /**
     * Builds an unattached tree; the caller adds getRoot to a parent itself.
     */
    public static MFragmentN3kListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MFragmentN3kListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing parent with attach false lets the root take layout params from it without being
        // added twice.
        View root = inflater.inflate(R.layout.m_fragment_n3k_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /** The first view that is missing aborts with its resource name. */
    public static MFragmentN3kListBinding bind(View rootView) {
        // id always holds the id being looked up, so after a failed check it still names the
        // missing view when control falls through to the throw.
        int id = R.id.m_alternate_view_container;
        TouchInterceptorFrameLayout mAlternateViewContainer = ViewBindings.findChildViewById(rootView, id);
        // Lookups run in this order: alternate container, scroll view, content view, failure text,
        // refresh container, progress bar; each runs only if the one before was found.
        if (mAlternateViewContainer != null) {
            id = R.id.m_n3k_content_scroll_view;
            RecyclerView mN3kContentScrollView = ViewBindings.findChildViewById(rootView, id);
            if (mN3kContentScrollView != null) {
                id = R.id.m_n3k_content_view;
                TouchInterceptorFrameLayout mN3kContentView = ViewBindings.findChildViewById(rootView, id);
                if (mN3kContentView != null) {
                    id = R.id.m_news_loading_failed;
                    TextView mNewsLoadingFailed = ViewBindings.findChildViewById(rootView, id);
                    if (mNewsLoadingFailed != null) {
                        id = R.id.m_news_list_refresh_container;
                        SwipeRefreshLayout mNewsListRefreshContainer = ViewBindings.findChildViewById(rootView, id);
                        if (mNewsListRefreshContainer != null) {
                            id = R.id.m_news_progressbar;
                            ProgressBar mNewsProgressbar = ViewBindings.findChildViewById(rootView, id);
                            if (mNewsProgressbar != null) {
                                // All six were found; the root is cast to FrameLayout, which fails
                                // with ClassCastException for any other root type.
                                return new MFragmentN3kListBinding((FrameLayout) rootView, mAlternateViewContainer,
                                        mN3kContentScrollView, mN3kContentView, mNewsLoadingFailed,
                                        mNewsListRefreshContainer, mNewsProgressbar);
                            }
                        }
                    }
                }
            }
        }
        // Reached after any failed lookup; with both the failure text and the progress bar absent,
        // id is still m_news_loading_failed, so only that name appears in the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
