package fi.selbenix.booklibraryui.books;

import androidx.annotation.NonNull;

/**
 * An ad placed in a book: the {@link #ad} and where it shows ({@link #position}: before or after
 * a chapter).
 */
class AdPlacement {
  @NonNull public final RichieAd ad;
  @NonNull public final AdPosition position;

  public AdPlacement(@NonNull RichieAd ad, @NonNull AdPosition position) {
    this.ad = ad;
    this.position = position;
  }

  @Override
  public String toString() {
    return "AdPlacement{ad=" + ad + ", position=" + position + '}';
  }
}
