/*
 * Binds the main screen layout: bind looks up the top tab bar, content frame, waiting progress
 * bar, failure text and bottom navigation bar by ID, and hands the miniplayer subtree to
 * BooklibraryuiMiniplayerBinding.bind, keeping the result as a nested binding field. inflate
 * creates the view tree and passes its root to bind, so one call yields both this binding and the
 * miniplayer's. Any missing view aborts with a NullPointerException naming its resource.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import fi.selbenix.booklibraryui.R;

/**
 * Holds the views of booklibraryui_main_layout: the two tab bars (one is hidden), the content view,
 * the content loading indicators and the included miniplayer.
 */
public final class BooklibraryuiMainLayoutBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TabLayout booklibraryuiTopTabBar;

    @NonNull
    public final FrameLayout booklibraryuiContentView;

    @NonNull
    public final ProgressBar booklibraryuiWaitingForContentProgress;

    @NonNull
    public final TextView booklibraryuiContentLoadingFailed;

    /**
     * A nested binding rather than a view; its root is the view found under
     * booklibraryui_miniplayer.
     */
    @NonNull
    public final BooklibraryuiMiniplayerBinding booklibraryuiMiniplayer;

    @NonNull
    public final BottomNavigationView booklibraryuiBottomTabBar;

    private BooklibraryuiMainLayoutBinding(@NonNull LinearLayout rootView, @NonNull TabLayout booklibraryuiTopTabBar, @NonNull FrameLayout booklibraryuiContentView, @NonNull ProgressBar booklibraryuiWaitingForContentProgress, @NonNull TextView booklibraryuiContentLoadingFailed, @NonNull BooklibraryuiMiniplayerBinding booklibraryuiMiniplayer, @NonNull BottomNavigationView booklibraryuiBottomTabBar) {
        this.rootView = rootView;
        this.booklibraryuiTopTabBar = booklibraryuiTopTabBar;
        this.booklibraryuiContentView = booklibraryuiContentView;
        this.booklibraryuiWaitingForContentProgress = booklibraryuiWaitingForContentProgress;
        this.booklibraryuiContentLoadingFailed = booklibraryuiContentLoadingFailed;
        this.booklibraryuiMiniplayer = booklibraryuiMiniplayer;
        this.booklibraryuiBottomTabBar = booklibraryuiBottomTabBar;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BooklibraryuiMainLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent, no container supplies layout params for the root.
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated unattached and added to parent only when asked; attachToParent true
     * with a null parent throws NullPointerException.
     */
    @NonNull
    public static BooklibraryuiMainLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // parent only informs layout params here; attaching happens below, and bind then runs on
        // the complete tree.
        View root = inflater.inflate(R.layout.booklibraryui_main_layout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up every bound view under rootView; the first missing one is named in the exception.
     */
    @NonNull
    public static BooklibraryuiMainLayoutBinding bind(@NonNull View rootView) {
        int id;
        // Each id assignment precedes its lookup, so a break leaves id set to the missing view's
        // ID; lookups stop at the first null.
        missingId: {
            id = R.id.booklibraryui_top_tab_bar;
            TabLayout booklibraryuiTopTabBar = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiTopTabBar == null) {
                break missingId;
            }

            id = R.id.booklibraryui_content_view;
            FrameLayout booklibraryuiContentView = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiContentView == null) {
                break missingId;
            }

            id = R.id.booklibraryui_waiting_for_content_progress;
            ProgressBar booklibraryuiWaitingForContentProgress = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiWaitingForContentProgress == null) {
                break missingId;
            }

            id = R.id.booklibraryui_content_loading_failed;
            TextView booklibraryuiContentLoadingFailed = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiContentLoadingFailed == null) {
                break missingId;
            }

            id = R.id.booklibraryui_miniplayer;
            // Found as a plain View because it is handed on to the miniplayer binding instead of
            // being stored directly.
            View booklibraryuiMiniplayerView = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiMiniplayerView == null) {
                break missingId;
            }
            // If the miniplayer's own children are incomplete, its bind throws its own
            // NullPointerException naming that child; nothing catches it here, so the bottom tab
            // bar is not checked in that case.
            BooklibraryuiMiniplayerBinding booklibraryuiMiniplayer = BooklibraryuiMiniplayerBinding.bind(booklibraryuiMiniplayerView);

            id = R.id.booklibraryui_bottom_tab_bar;
            BottomNavigationView booklibraryuiBottomTabBar = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiBottomTabBar == null) {
                break missingId;
            }

            // Reached only after all six lookups succeed; the LinearLayout cast is the last check
            // and throws ClassCastException for any other root type.
            return new BooklibraryuiMainLayoutBinding((LinearLayout) rootView, booklibraryuiTopTabBar, booklibraryuiContentView, booklibraryuiWaitingForContentProgress, booklibraryuiContentLoadingFailed, booklibraryuiMiniplayer, booklibraryuiBottomTabBar);
        }
        // Example: with both booklibraryui_content_view and booklibraryui_bottom_tab_bar missing,
        // id holds booklibraryui_content_view's ID, since it is checked first, and only that name
        // appears in the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
