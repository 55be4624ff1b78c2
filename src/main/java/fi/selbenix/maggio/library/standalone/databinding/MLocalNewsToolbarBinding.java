/*
 * Binds the local news toolbar: inflate builds the layout and bind finds the edit button and the
 * title, throwing before construction if either is absent, so both fields are always non-null.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

/**
 * Binding of layout m_local_news_toolbar, included by m_local_news_container as
 * local_news_toolbar.
 */
public final class MLocalNewsToolbarBinding implements ViewBinding {
    private final @NonNull LinearLayout rootView;

    public final @NonNull Button mLocalNewsEditButton;

    public final @NonNull TextView mLocalNewsTitle;

    private MLocalNewsToolbarBinding(@NonNull LinearLayout rootView,
            @NonNull Button mLocalNewsEditButton, @NonNull TextView mLocalNewsTitle) {
        this.rootView = rootView;
        this.mLocalNewsEditButton = mLocalNewsEditButton;
        this.mLocalNewsTitle = mLocalNewsTitle;
    }

    @Override
    public @NonNull LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the root gets no parent layout params and stays unattached.
     */
    public static @NonNull MLocalNewsToolbarBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static @NonNull MLocalNewsToolbarBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params here; attachment happens below, once, when
        // requested.
        View root = inflater.inflate(R.layout.m_local_news_toolbar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static @NonNull MLocalNewsToolbarBinding bind(@NonNull View rootView) {
        // The edit button is checked first, so when both views are absent the error names
        // m_local_news_edit_button.
        int id = R.id.m_local_news_edit_button;
        Button mLocalNewsEditButton = ViewBindings.findChildViewById(rootView, id);
        if (mLocalNewsEditButton == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // The same id variable is reused; it now names the title for the second check's message.
        id = R.id.m_local_news_title;
        TextView mLocalNewsTitle = ViewBindings.findChildViewById(rootView, id);
        if (mLocalNewsTitle == null) {
            String missingId = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        // The root must be a LinearLayout; any other root type fails this cast with
        // ClassCastException.
        return new MLocalNewsToolbarBinding((LinearLayout) rootView, mLocalNewsEditButton, mLocalNewsTitle);
    }
}
