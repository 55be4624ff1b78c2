/*
 * Turns one inflated row layout into typed view fields: inflate builds the view tree and passes
 * its root to bind, which finds five child views by id in a fixed order and hands them, with the
 * root cast to LinearLayout, to the private constructor. A caller can also skip inflate and bind a
 * view tree it already has. Every field is final and non-null, so a built instance holds all five
 * views for its whole life.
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
 * Holds the views of booklibraryui_category_list_item: the dividers, icon, title and arrow of one
 * category link row.
 */
public final class BooklibraryuiCategoryListItemBinding implements ViewBinding {
    /**
     * Typed LinearLayout because bind casts the root to it; a layout whose top element is another
     * type fails there with ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Kept as a plain View, so the layout may use any widget type under this id.
     */
    @NonNull
    public final View booklibraryuiCategoryListItemTopDivider;

    @NonNull
    public final ImageView booklibraryuiCategoryListItemIcon;

    @NonNull
    public final TextView categoryListItem;

    @NonNull
    public final ImageView categoryListItemArrow;

    @NonNull
    public final View booklibraryuiCategoryListItemDivider;

    /**
     * Private so that instances come only from bind, which passes each argument only after its
     * lookup returned non-null.
     */
    private BooklibraryuiCategoryListItemBinding(@NonNull LinearLayout rootView, @NonNull View booklibraryuiCategoryListItemTopDivider, @NonNull ImageView booklibraryuiCategoryListItemIcon, @NonNull TextView categoryListItem, @NonNull ImageView categoryListItemArrow, @NonNull View booklibraryuiCategoryListItemDivider) {
        this.rootView = rootView;
        this.booklibraryuiCategoryListItemTopDivider = booklibraryuiCategoryListItemTopDivider;
        this.booklibraryuiCategoryListItemIcon = booklibraryuiCategoryListItemIcon;
        this.categoryListItem = categoryListItem;
        this.categoryListItemArrow = categoryListItemArrow;
        this.booklibraryuiCategoryListItemDivider = booklibraryuiCategoryListItemDivider;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BooklibraryuiCategoryListItemBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent the inflater has no parent to take layout params from, and nothing is
        // attached.
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated unattached and added to parent only when asked; attachToParent true
     * with a null parent throws NullPointerException.
     */
    @NonNull
    public static BooklibraryuiCategoryListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false lets the inflater build layout params from parent without
        // adding the view; the explicit addView below does the attaching.
        View root = inflater.inflate(R.layout.booklibraryui_category_list_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up every bound view under rootView; the first missing one is named in the exception.
     */
    @NonNull
    public static BooklibraryuiCategoryListItemBinding bind(@NonNull View rootView) {
        int id;
        // Labelled block: each failed lookup breaks out with id still set to the id that failed,
        // and the success path returns inside the block, so the lines after it run only on
        // failure.
        missingId: {
            id = R.id.booklibraryui_category_list_item_top_divider;
            // findChildViewById returns null when no view with this id is found under rootView;
            // its generic result is cast on assignment, so a view of the wrong widget type throws
            // ClassCastException instead of breaking out.
            View booklibraryuiCategoryListItemTopDivider = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiCategoryListItemTopDivider == null) {
                break missingId;
            }

            id = R.id.booklibraryui_category_list_item_icon;
            ImageView booklibraryuiCategoryListItemIcon = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiCategoryListItemIcon == null) {
                break missingId;
            }

            id = R.id.category_list_item;
            TextView categoryListItem = ViewBindings.findChildViewById(rootView, id);
            if (categoryListItem == null) {
                break missingId;
            }

            id = R.id.category_list_item_arrow;
            ImageView categoryListItemArrow = ViewBindings.findChildViewById(rootView, id);
            if (categoryListItemArrow == null) {
                break missingId;
            }

            id = R.id.booklibraryui_category_list_item_divider;
            View booklibraryuiCategoryListItemDivider = ViewBindings.findChildViewById(rootView, id);
            if (booklibraryuiCategoryListItemDivider == null) {
                break missingId;
            }

            return new BooklibraryuiCategoryListItemBinding((LinearLayout) rootView, booklibraryuiCategoryListItemTopDivider, booklibraryuiCategoryListItemIcon, categoryListItem, categoryListItemArrow, booklibraryuiCategoryListItemDivider);
        }
        // Example: if the icon lookup fails, id still equals
        // R.id.booklibraryui_category_list_item_icon and getResourceName turns it into a
        // package:id/entry string for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
