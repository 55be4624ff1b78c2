/*
 * A view model for one issue that owns a heatmap collector bound to the view model's coroutine
 * scope, so the collector's work is cancelled when the view model is cleared. The nested factory
 * carries the issue id into the constructor, because the default provider can only build view
 * models with no-argument constructors.
 */
package fi.selbenix.editions.reader.editions;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;
import androidx.lifecycle.ViewModelProvider;

import fi.selbenix.editions.reader.editions.analytics.heatmap.EditionsHeatmapCollector;

public final class EditionsReaderViewModel extends ViewModel {
    public static final int $stable = 8;
    private final EditionsHeatmapCollector heatmapCollector;

    public EditionsReaderViewModel(String issueId) {
        this.heatmapCollector = new EditionsHeatmapCollector(issueId, ViewModelKt.getViewModelScope(this));
    }

    public final EditionsHeatmapCollector getHeatmapCollector() {
        return this.heatmapCollector;
    }

    public static final class Factory implements ViewModelProvider.Factory {
        public static final int $stable = 0;
        private final String issueId;

        public Factory(String issueId) {
            this.issueId = issueId;
        }

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // isAssignableFrom also accepts a request for a supertype such as ViewModel itself;
            // any unrelated class throws.
            if (modelClass.isAssignableFrom(EditionsReaderViewModel.class)) {
                return (T) new EditionsReaderViewModel(this.issueId);
            }
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
