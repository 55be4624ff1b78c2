/*
 * Remembers in SharedPreferences whether the user has shown interest in books content and mirrors
 * that flag in a StateFlow, so observers learn when it first turns true. The flow starts from the
 * stored value and is exposed only read-only.
 */
package fi.selbenix.booklibraryui;

import android.content.Context;
import android.content.SharedPreferences;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.ReadonlyStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowImpl;
import kotlinx.coroutines.flow.StateFlowKt;

public final class BooksContentInterestTracker {
    private final Context context;
    private final SharedPreferences sharedPreferences;
    private final MutableStateFlow interestFlow;
    private final StateFlow interestUpdated;

    public final boolean getHasShownInterestInBooksContent() {
        // A missing key reads as false.
        return sharedPreferences.getBoolean("has_shown_interest_in_books_content", false);
    }

    public final StateFlow getInterestUpdated() {
        return interestUpdated;
    }

    public final void setHasShownInterestInBooksContent() {
        // Writes only once; apply() persists asynchronously, and the flow is set right after so
        // collectors see true without waiting for disk.
        if (!getHasShownInterestInBooksContent()) {
            SharedPreferences sharedPreferences = this.sharedPreferences;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("has_shown_interest_in_books_content", true);
            editor.apply();
            interestFlow.setValue(Boolean.TRUE);
        }
    }

    public BooksContentInterestTracker(Context context) {
        this.context = context;
        // Mode 0 is MODE_PRIVATE.
        this.sharedPreferences = context.getSharedPreferences("content_interest_tracking", 0);
        this.interestFlow = StateFlowKt.MutableStateFlow(getHasShownInterestInBooksContent());
        this.interestUpdated = new ReadonlyStateFlow((StateFlowImpl) interestFlow);
    }
}
