/*
 * Binds the top-bar page layout: inflate builds the tree, and bind finds the content container
 * that callers fill, throwing with the container's resource name if it is absent.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

/**
 * Binding of layout m_top_bar_view: a page with the top bar (m_buttons_tabbar_content) over a
 * content container, as AssetWebViewFragment shows asset pack pages.
 */
public final class MTopBarViewBinding implements ViewBinding {
    private final @NonNull LinearLayout rootView;

    /**
     * The container the page content goes into, found below the root by bind.
     */
    public final @NonNull FrameLayout mContentContainer;

    private MTopBarViewBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout mContentContainer) {
        this.rootView = rootView;
        this.mContentContainer = mContentContainer;
    }

    @Override
    public @NonNull LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the root is neither attached nor given parent layout params.
     */
    public static @NonNull MTopBarViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static @NonNull MTopBarViewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent supplies layout params only; adding to it is done below when attachToParent
        // is true.
        View root = inflater.inflate(R.layout.m_top_bar_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static @NonNull MTopBarViewBinding bind(@NonNull View rootView) {
        int id = R.id.m_content_container;
        FrameLayout mContentContainer = ViewBindings.findChildViewById(rootView, id);
        // Checked before construction, so mContentContainer is never null in a built binding.
        if (mContentContainer == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // Fails with ClassCastException when the root is not a LinearLayout.
        return new MTopBarViewBinding((LinearLayout) rootView, mContentContainer);
    }
}
