// Stand-in for the page-based EPUB reader and the EPUB3 reader of the books library (renderers that are
// not rebuilt here): a plain screen that shows a downloaded book's title and chapter titles, read from
// its file, one chapter a page, and reports page changes through the library's reader listeners.
// Compiled with the app (app/pom.xml adds stubs/src/reader/java to its sources) and declared in its manifest.
package fi.selbenix.stubs.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fi.selbenix.booklibraryui.Provider;
import fi.selbenix.booklibraryui.books.Book;
import fi.selbenix.booklibraryui.books.PositionMarker;
import fi.selbenix.booklibraryui.library.BookLibrary;
import fi.selbenix.common.Guid;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;

import java.io.File;
import java.io.IOException;

import kotlin.Unit;

/**
 * Shows the EPUB file of the intent: its title, its table of contents (a tap opens the chapter) and
 * the current chapter as a page, with Previous and Next. An EPUB book's page changes go to
 * {@link BookLibrary#getReaderUiEventListener()} (with {@link Book#getPositionMarker()} moved to the
 * chapter first), an EPUB3 title's to {@link BookLibrary#getEpub3EventListener()}.
 */
public class StandInReaderActivity extends Activity {
    private static final String EXTRA_FILE = "file";
    private static final String EXTRA_GUID = "guid";
    private static final String EXTRA_EPUB3 = "epub3";
    private static final String THEME = "default";

    private EpubContents contents;
    private Guid guid;
    private boolean isEpub3;
    private BookLibrary bookLibrary;
    private Book book;
    private int page = -1;
    private TextView pageTitle;
    private TextView pageNumber;

    /** Opens [file], the EPUB (or, with [epub3], the EPUB3 title) of [guid]. */
    public static Intent intent(Context context, File file, String guid, boolean epub3) {
        return new Intent(context, StandInReaderActivity.class)
                .putExtra(EXTRA_FILE, file.getPath())
                .putExtra(EXTRA_GUID, guid)
                .putExtra(EXTRA_EPUB3, epub3);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        guid = Guid.newGuid(getIntent().getStringExtra(EXTRA_GUID));
        isEpub3 = getIntent().getBooleanExtra(EXTRA_EPUB3, false);
        bookLibrary = Provider.INSTANCE.getBookLibrary().get();
        try {
            contents = EpubContents.read(new File(getIntent().getStringExtra(EXTRA_FILE)));
        } catch (IOException e) {
            Log.warn("Cannot read the book " + guid, e);
            finish();
            return;
        }
        if (bookLibrary != null && guid != null && !isEpub3) {
            book = bookLibrary.getEpubLibrary().book(guid);
        }
        setContentView(layout());

        if (book != null) {
            bookLibrary.getReaderUiEventListener().onPresented(this, book, THEME, orientation());
            // The book opens where it was left.
            bookLibrary.positions(guid, (marker, position, locator) -> {
                showPage(marker != null ? pageOf(marker) : 0, false);
                return Unit.INSTANCE;
            });
        } else {
            if (bookLibrary != null && guid != null) bookLibrary.getEpub3EventListener().onPresented(guid);
            showPage(0, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isFinishing() || bookLibrary == null || guid == null || contents == null) return;
        if (book != null) {
            bookLibrary.getReaderUiEventListener().onDismissed(this, book);
        } else if (isEpub3) {
            bookLibrary.getEpub3EventListener().onDismissed(guid);
        }
    }

    private View layout() {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        column.setPadding(padding, padding, padding, padding);

        TextView title = text(contents.title, 22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        column.addView(title);
        for (int i = 0; i < contents.chapters.size(); i++) {
            int chapter = i;
            TextView entry = text(contents.chapters.get(i).title, 16);
            entry.setPadding(0, padding / 2, 0, padding / 2);
            entry.setOnClickListener(view -> showPage(chapter, true));
            column.addView(entry);
        }

        pageTitle = text("", 20);
        pageTitle.setPadding(0, padding * 2, 0, padding);
        column.addView(pageTitle);
        pageNumber = text("", 14);
        column.addView(pageNumber);

        LinearLayout buttons = new LinearLayout(this);
        Button previous = new Button(this);
        previous.setText("Previous");
        previous.setOnClickListener(view -> showPage(page - 1, true));
        Button next = new Button(this);
        next.setText("Next");
        next.setOnClickListener(view -> showPage(page + 1, true));
        buttons.addView(previous);
        buttons.addView(next);
        column.addView(buttons);

        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        return scroll;
    }

    private TextView text(String value, int sizeSp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sizeSp);
        return view;
    }

    /** Shows chapter [index] (kept in range); with [report], tells the library's listener of the move. */
    private void showPage(int index, boolean report) {
        int count = contents.chapters.size();
        if (count == 0) {
            pageTitle.setText("");
            pageNumber.setText("");
            return;
        }
        int to = Math.max(0, Math.min(index, count - 1));
        int from = page;
        page = to;
        pageTitle.setText(contents.chapters.get(to).title);
        pageNumber.setText("Page " + (to + 1) + " of " + count);
        if (!report || from == to || bookLibrary == null || guid == null) return;
        // A page shows its whole chapter, so the book is read up to the end of it.
        double progress = (to + 1) / (double) count;
        if (book != null) {
            book.setPositionMarker(new PositionMarker(Math.max(0, contents.chapters.get(to).spineIndex), 0.0, progress));
            bookLibrary.getReaderUiEventListener().onNavigatedToPage(this, book, from, to);
        } else if (isEpub3) {
            bookLibrary.getEpub3EventListener().onDidProgress(guid, progress, false);
        }
    }

    /** The page of the chapter [marker] is in; 0 when no chapter is in its spine item. */
    private int pageOf(PositionMarker marker) {
        for (int i = 0; i < contents.chapters.size(); i++) {
            if (contents.chapters.get(i).spineIndex == marker.getChapterIndex()) return i;
        }
        return 0;
    }

    private Orientation orientation() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }
}
