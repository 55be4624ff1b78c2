/*
 * Gives typed access to one book cell of booklibraryui_book_list_item: cover and selection
 * ImageViews plus title and author TextViews, under a LinearLayout root. inflate creates the
 * layout, adds it to parent only on request, and calls bind. bind finds the four views by id in
 * the order cover, selected, title, author. It builds the binding only if each is present;
 * otherwise it throws, naming the first one missing.
 */
package fi.selbenix.booklibraryui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import fi.selbenix.booklibraryui.R;

/**
 * Holds the views of booklibraryui_book_list_item: the cover, selection mark, title and author of
 * one book in a list or grid.
 */
public final class BooklibraryuiBookListItemBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView booklibraryuiBookListItemCover;

    /**
     * Bound separately from the cover, so the two images are reached as distinct views.
     */
    @NonNull
    public final ImageView booklibraryuiBookListItemSelected;

    @NonNull
    public final TextView booklibraryuiBookListItemTitle;

    @NonNull
    public final TextView booklibraryuiBookListItemAuthor;

    private BooklibraryuiBookListItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView booklibraryuiBookListItemCover, @NonNull ImageView booklibraryuiBookListItemSelected, @NonNull TextView booklibraryuiBookListItemTitle, @NonNull TextView booklibraryuiBookListItemAuthor) {
        this.rootView = rootView;
        this.booklibraryuiBookListItemCover = booklibraryuiBookListItemCover;
        this.booklibraryuiBookListItemSelected = booklibraryuiBookListItemSelected;
        this.booklibraryuiBookListItemTitle = booklibraryuiBookListItemTitle;
        this.booklibraryuiBookListItemAuthor = booklibraryuiBookListItemAuthor;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BooklibraryuiBookListItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with parent for layout params but unattached. When attachToParent is true the root
     * is added before bind, and a null parent then throws NullPointerException at addView.
     */
    @NonNull
    public static BooklibraryuiBookListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.booklibraryui_book_list_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Every lookup must succeed before the private constructor is called, which is what keeps the
     * four public fields non-null.
     */
    @NonNull
    public static BooklibraryuiBookListItemBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // Checked first, so a missing cover is reported even if the title and author are
            // missing too.
            id = R.id.booklibraryui_book_list_item_cover;
            ImageView booklibraryuiBookListItemCover = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiBookListItemCover == null) {
                break missingId;
            }

            id = R.id.booklibraryui_book_list_item_selected;
            ImageView booklibraryuiBookListItemSelected = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiBookListItemSelected == null) {
                break missingId;
            }

            id = R.id.booklibraryui_book_list_item_title;
            TextView booklibraryuiBookListItemTitle = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiBookListItemTitle == null) {
                break missingId;
            }

            id = R.id.booklibraryui_book_list_item_author;
            TextView booklibraryuiBookListItemAuthor = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiBookListItemAuthor == null) {
                break missingId;
            }

            // Casting the root comes last; a root of another class fails with ClassCastException
            // rather than the missing-view message.
            return new BooklibraryuiBookListItemBinding((LinearLayout) rootView, booklibraryuiBookListItemCover, booklibraryuiBookListItemSelected, booklibraryuiBookListItemTitle, booklibraryuiBookListItemAuthor);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // The message ends with the resource name of the id whose lookup broke the block.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
