package fi.selbenix.booklibraryui.books;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Gives the ads of one book.
 */
interface AdProvider {
  /**
   * Gets the ads: a list (empty when there are none), or null and the exception (which may be
   * null) when they could not be had.
   */
  interface AdsCompletion {
    void onCompletion(@Nullable List<RichieAd> ads, @Nullable Exception exception);
  }

  void adsForBook(@NonNull AdsCompletion completion);
}
