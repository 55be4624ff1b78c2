/*
 * Binds the books container layout; the layout's root is the only view kept, so bind does no
 * lookups and just wraps the root.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

/** Binding of layout m_fragment_books: the container the books library shows itself in. */
public final class MFragmentBooksBinding implements ViewBinding {
    private final @NonNull FrameLayout rootView;

    private MFragmentBooksBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    public @NonNull FrameLayout getRoot() {
        return rootView;
    }

    public static @NonNull MFragmentBooksBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params here; the view is added to it below when
        // attachToParent is set.
        View root = inflater.inflate(R.layout.m_fragment_books, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static @NonNull MFragmentBooksBinding bind(@NonNull View rootView) {
        // Any view is accepted; one that is not a FrameLayout fails at this cast with
        // ClassCastException.
        return new MFragmentBooksBinding((FrameLayout) rootView);
    }
}
