/*
 * Binds the news section layout to its LinearLayout root, a fragment container frame and a nested
 * binding for the tab bar content. inflate creates the tree and delegates to bind. bind checks the
 * frame and then the tab bar view, and wraps the tab bar in MButtonsTabbarContentBinding. It
 * builds the holder only when both are found, and otherwise throws, naming the first missing id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import fi.selbenix.maggio.library.standalone.R;
import androidx.viewbinding.ViewBindings;


public final class MNewsSectionFragmentBinding {
    private final LinearLayout rootView;

    public final FrameLayout mN3kFragmentContainer;

    /**
     * A nested binding built from the m_tabbar_content view, the same id and binding class used by
     * the article reader layout.
     */
    public final MButtonsTabbarContentBinding mTabbarContent;

    private MNewsSectionFragmentBinding(LinearLayout rootView, FrameLayout mN3kFragmentContainer,
            MButtonsTabbarContentBinding mTabbarContent) {
        this.rootView = rootView;
        this.mN3kFragmentContainer = mN3kFragmentContainer;
        this.mTabbarContent = mTabbarContent;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static MNewsSectionFragmentBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MNewsSectionFragmentBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The inflater does not attach the root. The branch below attaches it on request, so a
        // true flag needs a non-null parent.
        View root = inflater.inflate(R.layout.m_news_section_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MNewsSectionFragmentBinding bind(View rootView) {
        int id;
        missingId: {
            // The fragment container is checked first, so if both views are absent the error names
            // this id.
            id = R.id.m_n3k_fragment_container;
            FrameLayout mN3kFragmentContainer = ViewBindings.findChildViewById(rootView, R.id.m_n3k_fragment_container);
            if (mN3kFragmentContainer == null) {
                break missingId;
            }
            id = R.id.m_tabbar_content;
            // Found as a plain View, then passed to the nested bind. Whatever that call throws is
            // not caught here.
            View mTabbarContent = ViewBindings.findChildViewById(rootView, R.id.m_tabbar_content);
            if (mTabbarContent == null) {
                break missingId;
            }
            MButtonsTabbarContentBinding binding_mTabbarContent = MButtonsTabbarContentBinding.bind(mTabbarContent);

            return new MNewsSectionFragmentBinding((LinearLayout) rootView, mN3kFragmentContainer,
                    binding_mTabbarContent);
        }
        // For example, a layout lacking m_tabbar_content passes the first check, breaks here, and
        // the message names m_tabbar_content.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }
}
