package fi.selbenix.booklibraryui.books;

import androidx.annotation.NonNull;

import fi.selbenix.common.Guid;

/**
 * Gives the ad placements of the book {@code guid} to the {@link Completion}.
 */
interface AdPlacementProvider {
  void adPlacements(@NonNull Guid guid, @NonNull Completion completion);
}
