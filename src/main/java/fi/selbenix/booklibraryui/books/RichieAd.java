package fi.selbenix.booklibraryui.books;

import androidx.annotation.NonNull;

import java.net.URL;

/**
 * An ad of the ad service that can be shown in a book: its identifier and the URL of its ad info,
 * from which the ad service loads it.
 */
class RichieAd {
  @NonNull public final String identifier;
  @NonNull public final URL url;

  public RichieAd(@NonNull String identifier, @NonNull URL url) {
    this.identifier = identifier;
    this.url = url;
  }

  @Override
  public String toString() {
    return "RichieAd{identifier='" + identifier + "', url=" + url + '}';
  }
}
