// Stand-in for the page-based EPUB reader and the EPUB3 reader of the books library (renderers that are
// not rebuilt here): a plain screen that shows a downloaded book's title and chapter titles, read from
// its file, one chapter a page, with the book's ads as pages of their own, and reports page changes
// through the library's reader listeners. An Editions issue's pages are shown by EditionPages.
// Compiled with the app (app/pom.xml adds stubs/src/reader/java to its sources) and declared in its manifest.
package fi.selbenix.stubs.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import fi.selbenix.booklibraryui.Provider;
import fi.selbenix.booklibraryui.books.Book;
import fi.selbenix.booklibraryui.books.BookAds;
import fi.selbenix.booklibraryui.books.PositionMarker;
import fi.selbenix.booklibraryui.books.Toc;
import fi.selbenix.booklibraryui.books.TocEntry;
import fi.selbenix.booklibraryui.library.BookLibrary;
import fi.selbenix.common.Guid;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

/**
 * Shows the EPUB file of the intent: its title, its table of contents (a tap opens the chapter) and
 * the current page, with Previous and Next. A page is a chapter, or an ad of an EPUB book: the
 * book's ads ({@link BookAds}) are pages before the chapter their placement names, or after it. An
 * EPUB book's page changes go to {@link BookLibrary#getReaderUiEventListener()} (with
 * {@link Book#getPositionMarker()} moved to the chapter first), an EPUB3 title's to
 * {@link BookLibrary#getEpub3EventListener()}, with the page's locator stored first ({@link Epub3Positions}); an
 * EPUB3 title opens at its stored locator or, by the user's choice, at another device's synced one.
 */
public class StandInReaderActivity extends Activity {
    private static final String EXTRA_FILE = "file";
    private static final String EXTRA_GUID = "guid";
    private static final String EXTRA_EPUB3 = "epub3";
    private static final String THEME = "default";
    private static final String EXTRA_EDITION = "edition";
    private static final String EXTRA_PAGE = "page";
    /** The pages of an Editions issue, when the reader shows one. */
    private EditionPages editionPages;

    private EpubContents contents;
    private Toc toc;
    private Guid guid;
    private boolean isEpub3;
    private BookLibrary bookLibrary;
    private Book book;
    private BookAds bookAds;
    /** The pages: a chapter's index (Integer) or an ad (BookAds.Slot). */
    private final List<Object> pages = new ArrayList<>();
    private final Map<BookAds.Slot, View> adViews = new HashMap<>();
    private int page = -1;
    private TextView pageTitle;
    private TextView pageNumber;
    private FrameLayout pageContent;

    /** Opens [file], the EPUB (or, with [epub3], the EPUB3 title) of [guid]. */
    public static Intent intent(Context context, File file, String guid, boolean epub3) {
        return new Intent(context, StandInReaderActivity.class)
                .putExtra(EXTRA_FILE, file.getPath())
                .putExtra(EXTRA_GUID, guid)
                .putExtra(EXTRA_EPUB3, epub3);
    }

    /** Opens the downloaded Editions issue [guid] (named [name]) in [issueFolder] at [page] (from 0). */
    public static Intent editionIntent(Context context, File issueFolder, String guid, String name, int page) {
        return new Intent(context, StandInReaderActivity.class)
                .putExtra(EXTRA_FILE, issueFolder.getPath())
                .putExtra(EXTRA_GUID, guid)
                .putExtra(EXTRA_EDITION, name)
                .putExtra(EXTRA_PAGE, page);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra(EXTRA_EDITION)) {
            editionPages = new EditionPages(this, new File(getIntent().getStringExtra(EXTRA_FILE)), getIntent().getStringExtra(EXTRA_GUID),
                    getIntent().getStringExtra(EXTRA_EDITION), getIntent().getIntExtra(EXTRA_PAGE, 0), orientation());
            return;
        }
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
        List<TocEntry> entries = new ArrayList<>();
        int count = contents.chapters.size();
        for (int i = 0; i < count; i++) {
            EpubContents.Chapter chapter = contents.chapters.get(i);
            // A page shows its whole chapter, so at a chapter the book is read up to the end of it.
            PositionMarker marker = new PositionMarker(Math.max(0, chapter.spineIndex), 0.0, (i + 1) / (double) count);
            entries.add(new TocEntry(chapter.title, chapter.id, marker));
            pages.add(i);
        }
        toc = new Toc(entries);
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
            bookAds = bookLibrary.getEpubLibrary().bookAds(guid);
            bookAds.load(toc, this::placeAds);
        } else if (bookLibrary != null && guid != null && isEpub3) {
            bookLibrary.getEpub3EventListener().onPresented(guid);
            // The title opens where it was left, or at another device's position when the user jumps there.
            Epub3Positions.opening(this, bookLibrary, guid, (locator, jumped) -> {
                showPage(pageOf(Epub3Positions.href(locator)), jumped);
                return Unit.INSTANCE;
            });
        } else {
            showPage(0, false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (editionPages != null) editionPages.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (editionPages != null) editionPages.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (editionPages != null) editionPages.onDestroy();
        for (View view : adViews.values()) BookAds.dispose(view);
        adViews.clear();
        if (!isFinishing() || bookLibrary == null || guid == null || contents == null) return;
        if (book != null) {
            bookLibrary.getReaderUiEventListener().onDismissed(this, book);
        } else if (isEpub3) {
            bookLibrary.getEpub3EventListener().onDismissed(guid);
        }
    }

    /** Puts each ad before the chapter its marker starts, or after the last one; the page shown stays. */
    private void placeAds(List<BookAds.Slot> slots) {
        if (isDestroyed() || slots.isEmpty()) return;
        Object shown = page >= 0 ? pages.get(page) : null;
        pages.clear();
        List<TocEntry> entries = toc.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            for (BookAds.Slot slot : slots) {
                if (slot.positionMarker.equals(entries.get(i).getPositionMarker())) pages.add(slot);
            }
            pages.add(i);
        }
        for (BookAds.Slot slot : slots) {
            if (slot.positionMarker.equals(PositionMarker.pastBookEndPositionMarker())) pages.add(slot);
        }
        page = -1;
        if (shown != null) showPage(pages.indexOf(shown), false);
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
            entry.setOnClickListener(view -> showPage(pages.indexOf(chapter), true));
            column.addView(entry);
        }

        pageTitle = text("", 20);
        pageTitle.setPadding(0, padding * 2, 0, padding);
        column.addView(pageTitle);
        pageContent = new FrameLayout(this);
        column.addView(pageContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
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

    /** Shows page [index] (kept in range); with [report], tells the library's listener of a move to a chapter. */
    private void showPage(int index, boolean report) {
        if (pages.isEmpty()) return;
        int to = Math.max(0, Math.min(index, pages.size() - 1));
        int from = page;
        if (from >= 0 && pages.get(from) instanceof BookAds.Slot) {
            View left = adViews.get(pages.get(from));
            if (left != null) BookAds.didDisappear(left);
        }
        pageContent.removeAllViews();
        page = to;
        pageNumber.setText("Page " + (to + 1) + " of " + pages.size());
        Object shown = pages.get(to);
        if (shown instanceof BookAds.Slot) {
            BookAds.Slot slot = (BookAds.Slot) shown;
            pageTitle.setText("Advertisement");
            View ad = adViews.get(slot);
            if (ad == null) {
                ad = bookAds.view(this, slot);
                adViews.put(slot, ad);
            }
            int height = (int) (250 * getResources().getDisplayMetrics().density);
            pageContent.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            BookAds.didAppear(ad);
            return;
        }
        int chapter = (Integer) shown;
        pageTitle.setText(contents.chapters.get(chapter).title);
        if (!report || from == to || bookLibrary == null || guid == null) return;
        PositionMarker marker = toc.getEntries().get(chapter).getPositionMarker();
        if (book != null) {
            book.setPositionMarker(marker);
            bookLibrary.getReaderUiEventListener().onNavigatedToPage(this, book, from, to);
        } else if (isEpub3) {
            Epub3Positions.moved(bookLibrary, guid, contents.chapters.get(chapter).path, marker.getBookProgress());
        }
    }

    /** The page of the chapter whose document is [href]; the first page for none. */
    private int pageOf(String href) {
        for (int i = 0; i < contents.chapters.size(); i++) {
            if (contents.chapters.get(i).path.equals(href)) return pages.indexOf(i);
        }
        return 0;
    }

    /** The page of the chapter [marker] is in; the first page when no chapter is in its spine item. */
    private int pageOf(PositionMarker marker) {
        for (int i = 0; i < contents.chapters.size(); i++) {
            if (contents.chapters.get(i).spineIndex == marker.getChapterIndex()) return pages.indexOf(i);
        }
        return 0;
    }

    private Orientation orientation() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }
}
