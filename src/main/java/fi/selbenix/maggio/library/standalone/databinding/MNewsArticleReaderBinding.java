/*
 * Binds the news article reader layout to a RelativeLayout root, four FrameLayout children and a
 * nested binding for the tab bar content. inflate creates the tree and calls bind. bind finds the
 * four frames, then finds the tab bar view and hands it to MButtonsTabbarContentBinding.bind. The
 * holder is built only after all five lookups and that nested bind return; the first missing id
 * produces the exception.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import fi.selbenix.maggio.library.standalone.R;
import androidx.viewbinding.ViewBindings;


public final class MNewsArticleReaderBinding {
    private final RelativeLayout rootView;

    public final FrameLayout loadContentFromLinkIndicator;

    public final FrameLayout mArticleContainer;

    public final FrameLayout mOverlayContainer;

    public final FrameLayout mPaymeterContainer;

    /**
     * Holds a binding object, not a view. It comes from MButtonsTabbarContentBinding.bind on the
     * m_tabbar_content view, so callers reach that content through it.
     */
    public final MButtonsTabbarContentBinding mTabbarContent;

    private MNewsArticleReaderBinding(RelativeLayout rootView,
            FrameLayout loadContentFromLinkIndicator, FrameLayout mArticleContainer,
            FrameLayout mOverlayContainer, FrameLayout mPaymeterContainer,
            MButtonsTabbarContentBinding mTabbarContent) {
        this.rootView = rootView;
        this.loadContentFromLinkIndicator = loadContentFromLinkIndicator;
        this.mArticleContainer = mArticleContainer;
        this.mOverlayContainer = mOverlayContainer;
        this.mPaymeterContainer = mPaymeterContainer;
        this.mTabbarContent = mTabbarContent;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static MNewsArticleReaderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MNewsArticleReaderBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches the root itself. The branch below does that only on request,
        // which needs a non-null parent.
        View root = inflater.inflate(R.layout.m_news_article_reader, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MNewsArticleReaderBinding bind(View rootView) {
        int id;
        missingId: {
            // Each lookup sets id first, so the error path reports the first of the five ids, in
            // this order, that is not found.
            id = R.id.loadContentFromLinkIndicator;
            FrameLayout loadContentFromLinkIndicator = ViewBindings.findChildViewById(rootView, R.id.loadContentFromLinkIndicator);
            if (loadContentFromLinkIndicator == null) {
                break missingId;
            }
            id = R.id.m_article_container;
            FrameLayout mArticleContainer = ViewBindings.findChildViewById(rootView, R.id.m_article_container);
            if (mArticleContainer == null) {
                break missingId;
            }
            id = R.id.m_overlay_container;
            FrameLayout mOverlayContainer = ViewBindings.findChildViewById(rootView, R.id.m_overlay_container);
            if (mOverlayContainer == null) {
                break missingId;
            }
            id = R.id.m_paymeter_container;
            FrameLayout mPaymeterContainer = ViewBindings.findChildViewById(rootView, R.id.m_paymeter_container);
            if (mPaymeterContainer == null) {
                break missingId;
            }
            id = R.id.m_tabbar_content;
            // Looked up as a plain View because it is only passed to the nested binding, which
            // does its own typing.
            View mTabbarContent = ViewBindings.findChildViewById(rootView, R.id.m_tabbar_content);
            if (mTabbarContent == null) {
                break missingId;
            }
            // Runs only after the null check above. Any exception thrown by the nested bind is not
            // caught here and reaches the caller.
            MButtonsTabbarContentBinding binding_mTabbarContent = MButtonsTabbarContentBinding.bind(mTabbarContent);

            return new MNewsArticleReaderBinding((RelativeLayout) rootView,
                    loadContentFromLinkIndicator, mArticleContainer, mOverlayContainer,
                    mPaymeterContainer, binding_mTabbarContent);
        }
        // For example, if m_paymeter_container is missing, the three earlier frames are found, id
        // holds that id, and the tab bar is neither looked up nor bound.
        String missingResourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResourceName));
    }
}
