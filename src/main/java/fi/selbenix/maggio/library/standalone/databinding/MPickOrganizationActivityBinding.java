/*
 * Binds the organization picker layout to its RelativeLayout root, a ListView and a LinearLayout
 * used as a progress container. inflate builds the tree and calls bind. bind checks both children
 * in order, returns the holder only when both exist, and otherwise throws, naming the first absent
 * id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import fi.selbenix.maggio.library.standalone.R;
import androidx.viewbinding.ViewBindings;


public final class MPickOrganizationActivityBinding {
    /**
     * Typed RelativeLayout, so bind casts the root to that class and getRoot returns it without a
     * cast.
     */
    private final RelativeLayout rootView;

    public final ListView mOrganizationsListView;

    /**
     * Typed as a LinearLayout, not a progress widget, so the layout must use LinearLayout or a
     * subclass for this id or the cast in bind fails.
     */
    public final LinearLayout mOrganizationsProgressBar;

    private MPickOrganizationActivityBinding(RelativeLayout rootView, ListView mOrganizationsListView,
            LinearLayout mOrganizationsProgressBar) {
        this.rootView = rootView;
        this.mOrganizationsListView = mOrganizationsListView;
        this.mOrganizationsProgressBar = mOrganizationsProgressBar;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static MPickOrganizationActivityBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MPickOrganizationActivityBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // Attachment is left to the branch below, which calls addView only when asked and so needs
        // a non-null parent.
        View root = inflater.inflate(R.layout.m_pick_organization_activity, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MPickOrganizationActivityBinding bind(View rootView) {
        int id;
        missingId: {
            // id is set before each lookup so the error path reports the view that failed; the
            // list is checked before the progress container.
            id = R.id.m_organizations_list_view;
            ListView mOrganizationsListView = ViewBindings.findChildViewById(rootView, R.id.m_organizations_list_view);
            if (mOrganizationsListView == null) {
                break missingId;
            }
            id = R.id.m_organizations_progress_bar;
            LinearLayout mOrganizationsProgressBar = ViewBindings.findChildViewById(rootView, R.id.m_organizations_progress_bar);
            if (mOrganizationsProgressBar == null) {
                break missingId;
            }
            return new MPickOrganizationActivityBinding((RelativeLayout) rootView,
                    mOrganizationsListView, mOrganizationsProgressBar);
        }
        // For example, with the list present and the progress container absent, id holds
        // R.id.m_organizations_progress_bar and its resource name ends the message.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }
}
