/*
 * Wraps the inflated top bar layout: inflate builds the view tree and hands its root to bind,
 * which finds the logo image and throws before construction if it is absent, so a built binding
 * always holds a non-null logo view.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

/**
 * Binding of layout m_buttons_tabbar_content, the top bar (root id m_tabbar_content) that the
 * news screens include and that BooksTopBarController inflates into an action bar.
 */
public final class MButtonsTabbarContentBinding implements ViewBinding {
    private final @NonNull FrameLayout rootView;

    public final @NonNull ImageView mAppLogo;

    private MButtonsTabbarContentBinding(@NonNull FrameLayout rootView, @NonNull ImageView mAppLogo) {
        this.rootView = rootView;
        this.mAppLogo = mAppLogo;
    }

    @Override
    public @NonNull FrameLayout getRoot() {
        return rootView;
    }

    public static @NonNull MButtonsTabbarContentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static @NonNull MButtonsTabbarContentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the root gets layout params suited to it; attaching is left
        // to the next step so it happens once, and only when asked for.
        View root = inflater.inflate(R.layout.m_buttons_tabbar_content, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static @NonNull MButtonsTabbarContentBinding bind(@NonNull View rootView) {
        int id = R.id.m_app_logo;
        ImageView mAppLogo = ViewBindings.findChildViewById(rootView, id);
        if (mAppLogo == null) {
            String missingId = rootView.getResources().getResourceName(id);
            // The message ends with the full resource name of the looked-up id, so it names the
            // exact view the inflated layout lacks.
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // Throws ClassCastException when the given root is not a FrameLayout.
        return new MButtonsTabbarContentBinding((FrameLayout) rootView, mAppLogo);
    }
}
