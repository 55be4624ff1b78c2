package fi.selbenix.booklibraryui.books;

import androidx.annotation.Nullable;

import java.util.List;

/**
 * Gets the ad placements of a book: a list (empty when the book has none), or null and the
 * exception (which may be null) when they could not be had.
 */
interface Completion {
  void onCompletion(@Nullable List<AdPlacement> adPlacements, @Nullable Exception e);
}
