// Stand-in for the edition page renderer (the replica reader of an issue's pages), which is not rebuilt: the pages
// part of StandInReaderActivity. It shows a downloaded issue one page at a time, each page's image decoded by a
// render operation that the app's RuleEngine schedules, and reports what is on screen to the app's reader view model.
package fi.selbenix.stubs.reader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.editions.reader.editions.EditionsReaderViewModel;
import fi.selbenix.editions.reader.editions.EditionsSpreadModel;
import fi.selbenix.editions.reader.editions.Page;
import fi.selbenix.editions.reader.editions.analytics.heatmap.NormalizedRect;
import fi.selbenix.editions.reader.editions.analytics.heatmap.PageVisibilityInfo;
import fi.selbenix.editions.reader.editions.analytics.heatmap.SpreadVisibilityChange;
import fi.selbenix.editions.reader.rendering.Operation;
import fi.selbenix.editions.reader.rendering.RuleEngine;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.bookmarks.Bookmark;
import fi.selbenix.maggio.library.editions.EditionsStandalone;
import fi.selbenix.common.Log;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The pages of one downloaded issue (its folder's pages/, in order): the issue's name, the current page's image,
 * "Page N of M", Previous, Next and Bookmark. On opening, every page gets a render operation in the rule engine,
 * which is told the issue being read, the orientation and the visible page, and runs them in its order (the visible
 * page first); a page shows its image once its operation has decoded it. Each page change (and leaving the reader)
 * goes to the heatmap of the reader's view model, whose samples the app sends to its analytics.
 */
final class EditionPages {
    private final Activity activity;
    private final EditionsStandalone editions;
    private final String issueGuid;
    private final String issueName;
    private final List<File> pages;
    private final List<Page> pageIds = new ArrayList<>();
    private final Map<Integer, Bitmap> rendered = new HashMap<>();
    private final List<Operation> operations = new ArrayList<>();
    private final ViewModelStore viewModelStore = new ViewModelStore();
    private final EditionsReaderViewModel viewModel;
    private final RuleEngine ruleEngine;
    private int page = -1;
    private ImageView image;
    private TextView pageNumber;

    EditionPages(Activity activity, File issueFolder, String issueGuid, String issueName, int firstPage, Orientation orientation) {
        this.activity = activity;
        this.editions = Provider.INSTANCE.getEditionsStandalone().get();
        this.issueGuid = issueGuid;
        this.issueName = issueName;
        this.pages = editions.getDownloads().pageFiles(UUID.fromString(issueGuid));
        for (int i = 0; i < pages.size(); i++) {
            pageIds.add(new Page(UUID.nameUUIDFromBytes((issueGuid + "/" + i).getBytes())));
        }
        viewModel = new ViewModelProvider(viewModelStore, new EditionsReaderViewModel.Factory(issueGuid)).get(EditionsReaderViewModel.class);
        editions.reportHeatmap(viewModel.getHeatmapCollector(), androidx.lifecycle.ViewModelKt.getViewModelScope(viewModel),
                id -> pageIds.indexOf(new Page(id)));
        ruleEngine = editions.getRuleEngine();
        activity.setContentView(layout());
        ruleEngine.setCurrentlyReadingIssue(issueGuid);
        ruleEngine.setCurrentOrientation(orientation);
        showPage(Math.max(0, Math.min(firstPage, pages.size() - 1)));
        for (int i = 0; i < pages.size(); i++) {
            Operation operation = new PageRender(i, orientation);
            operations.add(operation);
            ruleEngine.addOperation(operation);
        }
    }

    /** The reader is no longer on screen: the page shown until now is reported to the heatmap. */
    void onPause() {
        viewModel.getHeatmapCollector().onVisibilityChange(null);
    }

    void onResume() {
        if (page >= 0) viewModel.getHeatmapCollector().onVisibilityChange(visibility(page));
    }

    void onDestroy() {
        for (Operation operation : operations) operation.cancel();
        ruleEngine.setCurrentlyReadingIssue(null);
        viewModelStore.clear();
    }

    private void showPage(int index) {
        if (index < 0 || index >= pages.size()) return;
        page = index;
        ruleEngine.setVisiblePages(new int[] {index});
        pageNumber.setText("Page " + (index + 1) + " of " + pages.size());
        Bitmap bitmap = rendered.get(index);
        image.setImageBitmap(bitmap);
        image.setContentDescription(bitmap != null ? "Page " + (index + 1) + " image" : null);
        viewModel.getHeatmapCollector().onVisibilityChange(visibility(index));
    }

    /** The whole page [index] on screen at zoom 1: the cover alone, or a spread's page. */
    private SpreadVisibilityChange visibility(int index) {
        PageVisibilityInfo info = new PageVisibilityInfo(pageIds.get(index), new NormalizedRect(0f, 0f, 1f, 1f), 1f);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        EditionsSpreadModel spread = index == 0 ? new EditionsSpreadModel.Cover(pageIds.get(0))
                : new EditionsSpreadModel.Spread(pageIds.get(index), pageIds.get(index));
        return new SpreadVisibilityChange(spread, index == 0 ? null : info, index == 0 ? info : null, width, height);
    }

    private void addBookmark() {
        editions.getBookmarks().add(new Bookmark(UUID.fromString(issueGuid), page,
                issueName + ", page " + (page + 1), Uri.fromFile(pages.get(page))));
        Toast.makeText(activity, "Bookmarked page " + (page + 1), Toast.LENGTH_SHORT).show();
    }

    private View layout() {
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        column.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(activity);
        title.setText(issueName);
        title.setTextSize(22);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        column.addView(title);
        image = new ImageView(activity);
        image.setAdjustViewBounds(true);
        column.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (320 * activity.getResources().getDisplayMetrics().density)));
        pageNumber = new TextView(activity);
        column.addView(pageNumber);
        LinearLayout buttons = new LinearLayout(activity);
        buttons.addView(button("Previous", view -> showPage(page - 1)));
        buttons.addView(button("Next", view -> showPage(page + 1)));
        buttons.addView(button("Bookmark", view -> addBookmark()));
        column.addView(buttons);
        return column;
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(activity);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /** Decodes one page's image on the rule engine's operations thread; the page shows it if it is on screen. */
    private final class PageRender extends Operation {
        private final int index;

        PageRender(int index, Orientation orientation) {
            super(issueGuid, () -> false, () -> null, orientation, index, 0);
            this.index = index;
        }

        @Override
        public void run() {
            Bitmap bitmap;
            try {
                byte[] bytes = Files.readAllBytes(pages.get(index).toPath());
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IOException e) {
                Log.warn("Cannot read page " + index + " of " + issueGuid, e);
                return;
            }
            UiThreadExecutor.INSTANCE.execute(() -> {
                rendered.put(index, bitmap);
                if (index == page && !activity.isDestroyed()) showPage(index);
            });
        }
    }
}
