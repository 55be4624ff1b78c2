/*
 * Routes clicks for many library and edition UI elements through one View.OnClickListener class:
 * the integer action picks a static handler, and target and argument are cast to the types that
 * handler expects before it is called with the clicked view. The three fields are final and set
 * once in the constructor, and the listener keeps no other state. A target or argument whose type
 * does not match its action is not caught when the listener is built; the cast throws
 * ClassCastException only when the view is clicked.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import fi.selbenix.booklibraryui.BookListFragmentHelper;
import fi.selbenix.booklibraryui.BookListItemHelper;
import fi.selbenix.booklibraryui.LinkListItemHelper;
import fi.selbenix.booklibraryui.adapters.CompositionListAdapter;
import fi.selbenix.booklibraryui.controllers.BookActionsMenuController;
import fi.selbenix.booklibraryui.controllers.FilterListViewSelectorController;
import fi.selbenix.booklibraryui.controllers.FilterSelectorListAdapter;
import fi.selbenix.booklibraryui.controllers.SegmentedControlController;
import fi.selbenix.booklibraryui.databinding.BooklibraryuiRateBookBinding;
import fi.selbenix.booklibraryui.metadata.Metadata;
import fi.selbenix.booklibraryui.ratings.RateViewPresenter;
import fi.selbenix.booklibraryui.viewmodel.CompositionViewModel;
import fi.selbenix.editions.Edition;
import fi.selbenix.maggio.library.bookmarks.Bookmark;
import fi.selbenix.maggio.library.ui.editions.bookmarks.EditionBookmarksAdapter;
import fi.selbenix.maggio.library.ui.editions.downloads.DownloadedEditionsAdapter;
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder;
import fi.selbenix.maggio.library.ui.editions.springboard.EditionsSpringboardAdapter;

import java.util.List;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

public final class DelegatingOnClickListener implements View.OnClickListener {
	/**
	 * Handler selector: codes 0 to 14 each have their own case, and every other value, negative
	 * ones included, goes to the default branch.
	 */
	public final int action;
	/**
	 * Passed as the first parameter of the chosen handler, so its required type depends on action,
	 * for example a SpreadView for 0 or a Snackbar for 1.
	 */
	public final Object target;
	/**
	 * Passed as the second parameter of the chosen handler; for action 1 it must itself be a
	 * View.OnClickListener.
	 */
	public final Object argument;

	/**
	 * The parameter order (target, action, argument) differs from the field order, so callers must
	 * pass the action code in the middle.
	 */
	public DelegatingOnClickListener(Object target, int action, Object argument) {
		this.action = action;
		this.target = target;
		this.argument = argument;
	}

	// Forwards the click to the handler chosen by action, passing target and argument along.
	@Override // android.view.View.OnClickListener
	public final void onClick(View view) {
		switch (this.action) {
			case 0:
				SpreadView.onImageButtonClick((SpreadView) this.target, (ImageButton) this.argument, view);
				return;
			case 1:
				// Runs the wrapped listener from argument first and only then calls
				// dispatchDismiss(1) on the snackbar, so that listener sees the click while the
				// snackbar is still shown.
				BaseTransientBottomBar baseTransientBottomBar = (Snackbar) this.target;
				((View.OnClickListener) this.argument).onClick(view);
				baseTransientBottomBar.dispatchDismiss(1);
				return;
			case 2:
				BookListFragmentHelper.onFilterSelectorClick((FilterListViewSelectorController) this.target, (List) this.argument, view);
				return;
			case 3:
				BookListItemHelper.onBookClick((BookListItemHelper) this.target, (Metadata) this.argument, view);
				return;
			case 4:
				// Here target is a Kotlin Function1 rather than a UI object, and argument must be
				// a String.
				LinkListItemHelper.onLinkClick((Function1) this.target, (String) this.argument, view);
				return;
			case 5:
				CompositionListAdapter.onMetadataClick((CompositionListAdapter) this.target, (Metadata) this.argument, view);
				return;
			case 6:
				CompositionListAdapter.onItemClick((CompositionViewModel.Item) this.target, (Context) this.argument, view);
				return;
			case 7:
				CompositionListAdapter.onItemActionClick((CompositionViewModel.Item) this.target, (CompositionListAdapter) this.argument, view);
				return;
			case 8:
				BookActionsMenuController.onActionClick((BookActionsMenuController) this.target, (BookActionsMenuController.Action) this.argument, view);
				return;
			case 9:
				FilterSelectorListAdapter.onFilterClick((FilterSelectorListAdapter) this.target, (Pair) this.argument, view);
				return;
			case 10:
				SegmentedControlController.onSegmentClick((SegmentedControlController) this.target, (Function1) this.argument, view);
				return;
			case 11:
				RateViewPresenter.onRateClick((RateViewPresenter) this.target, (BooklibraryuiRateBookBinding) this.argument, view);
				return;
			case 12:
				EditionBookmarksAdapter.BookmarkViewHolder.onBookmarkClick((EditionBookmarksAdapter) this.target, (Bookmark) this.argument, view);
				return;
			case 13:
				DownloadedEditionsAdapter.EditionViewHolder.onEditionClick((DownloadedEditionsAdapter) this.target, (Edition) this.argument, view);
				return;
			case 14:
				EditionViewHolder.onEditionClick((EditionViewHolder) this.target, (Edition) this.argument, view);
				return;
			// Catches every code outside 0 to 14, so both 15 and -1 reach the springboard edition
			// handler.
			default:
				EditionsSpringboardAdapter.SpringboardItemHolder.onEditionClick((EditionsSpringboardAdapter) this.target, (Edition) this.argument, view);
				return;
		}
	}
}
