/*
 * Holds the current window insets as a StateFlow starting at Insets.NONE; callers push values with
 * setInsets and observe the read-only insets flow.
 */
package fi.selbenix.booklibraryui;

import androidx.core.graphics.Insets;
import androidx.lifecycle.ViewModel;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.ReadonlyStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowImpl;
import kotlinx.coroutines.flow.StateFlowKt;

public final class BooksViewModel extends ViewModel {
    private final MutableStateFlow _insets = StateFlowKt.MutableStateFlow(Insets.NONE);
    private final StateFlow insets = new ReadonlyStateFlow((StateFlowImpl) _insets);

    /**
     * Resets to the same NONE value the flow started with.
     */
    public final void clear() {
        _insets.setValue(Insets.NONE);
    }

    public final StateFlow getInsets() {
        return insets;
    }

    public final void setInsets(Insets insets) {
        _insets.setValue(insets);
    }
}
