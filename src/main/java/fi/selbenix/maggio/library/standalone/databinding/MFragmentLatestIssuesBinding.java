/*
 * Binds the latest-issues layout, whose root is itself the refresh container, to seven typed view
 * references. inflate builds the tree and passes it to bind. bind takes the refresh container from
 * the root by a cast and looks up the other six views by id in a fixed order. It returns a holder
 * only when all six are found; otherwise it throws, naming the first absent id. The main and
 * secondary groups each have a card frame and an issues view, and only the secondary group has a
 * title reference.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.view.LatestIssuesView;
import fi.selbenix.maggio.library.ui.view.SwipeRefreshLayoutScrollViewWrapper;

import androidx.viewbinding.ViewBindings;

public final class MFragmentLatestIssuesBinding {
    /**
     * Typed as the custom wrapper class, so getRoot gives callers that type without a cast.
     */
    private final SwipeRefreshLayoutScrollViewWrapper rootView;

    public final SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer;

    public final NestedScrollView mLatestIssuesScrollView;

    public final FrameLayout mainIssuesCardView;

    public final LatestIssuesView mainIssuesView;

    public final FrameLayout secondaryIssuesCardView;

    public final TextView secondaryIssuesTitle;

    public final LatestIssuesView secondaryIssuesView;

    private MFragmentLatestIssuesBinding(SwipeRefreshLayoutScrollViewWrapper rootView,
            SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer,
            NestedScrollView mLatestIssuesScrollView, FrameLayout mainIssuesCardView,
            LatestIssuesView mainIssuesView, FrameLayout secondaryIssuesCardView,
            TextView secondaryIssuesTitle, LatestIssuesView secondaryIssuesView) {
        this.rootView = rootView;
        this.mIssuesRefreshContainer = mIssuesRefreshContainer;
        this.mLatestIssuesScrollView = mLatestIssuesScrollView;
        this.mainIssuesCardView = mainIssuesCardView;
        this.mainIssuesView = mainIssuesView;
        this.secondaryIssuesCardView = secondaryIssuesCardView;
        this.secondaryIssuesTitle = secondaryIssuesTitle;
        this.secondaryIssuesView = secondaryIssuesView;
    }

    public SwipeRefreshLayoutScrollViewWrapper getRoot() {
        return rootView;
    }

    public static MFragmentLatestIssuesBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MFragmentLatestIssuesBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The inflater is not asked to attach the root. The branch below attaches it instead, and
        // only when the caller requests it, which needs a non-null parent.
        View root = inflater.inflate(R.layout.m_fragment_latest_issues, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MFragmentLatestIssuesBinding bind(View rootView) {
        int id;
        missingId: {
            // This one is not looked up: the root doubles as the refresh container, so this field
            // and getRoot return the same object. A root of another type throws
            // ClassCastException here, before any id check, not the missing-view
            // NullPointerException.
            SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer = (SwipeRefreshLayoutScrollViewWrapper) rootView;
            // The id is recorded before each lookup, so a break leaves the id of the view that
            // failed. The six lookups run in declaration order: scroll view, main card, main view,
            // secondary card, secondary title, secondary view.
            id = R.id.m_latest_issues_scroll_view;
            NestedScrollView mLatestIssuesScrollView = ViewBindings.findChildViewById(rootView, R.id.m_latest_issues_scroll_view);
            if (mLatestIssuesScrollView == null) {
                break missingId;
            }
            id = R.id.main_issues_card_view;
            FrameLayout mainIssuesCardView = ViewBindings.findChildViewById(rootView, R.id.main_issues_card_view);
            if (mainIssuesCardView == null) {
                break missingId;
            }
            id = R.id.main_issues_view;
            // The result is cast to LatestIssuesView at this assignment. A view with this id but
            // of another class therefore throws ClassCastException, not the missing-view
            // exception.
            LatestIssuesView mainIssuesView = ViewBindings.findChildViewById(rootView, R.id.main_issues_view);
            if (mainIssuesView == null) {
                break missingId;
            }
            id = R.id.secondary_issues_card_view;
            FrameLayout secondaryIssuesCardView = ViewBindings.findChildViewById(rootView, R.id.secondary_issues_card_view);
            if (secondaryIssuesCardView == null) {
                break missingId;
            }
            id = R.id.secondary_issues_title;
            TextView secondaryIssuesTitle = ViewBindings.findChildViewById(rootView, R.id.secondary_issues_title);
            if (secondaryIssuesTitle == null) {
                break missingId;
            }
            id = R.id.secondary_issues_view;
            LatestIssuesView secondaryIssuesView = ViewBindings.findChildViewById(rootView, R.id.secondary_issues_view);
            if (secondaryIssuesView == null) {
                break missingId;
            }
            // This cast repeats the one done for mIssuesRefreshContainer on the same object, so it
            // cannot fail once that cast has passed.
            return new MFragmentLatestIssuesBinding((SwipeRefreshLayoutScrollViewWrapper) rootView,
                    mIssuesRefreshContainer, mLatestIssuesScrollView, mainIssuesCardView,
                    mainIssuesView, secondaryIssuesCardView, secondaryIssuesTitle,
                    secondaryIssuesView);
        }
        // For example, if only secondary_issues_title is absent, the first four checks pass, the
        // fifth breaks, and the message names that id.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }
}
