package fi.selbenix.booklibraryui.books;

/**
 * Represents the position of an ad in a book's table of contents.
 * Describes whether the ad appears before or after the given {@link #chapterIdentifier}.
 *
 * The logic for converting this to position markers is in {@link AdPositionConverter}.
 */
class AdPosition {
  public final String chapterIdentifier;
  public final RelativePosition relativePosition;

  public AdPosition(String chapterIdentifier, RelativePosition relativePosition) {
    this.chapterIdentifier = chapterIdentifier;
    this.relativePosition = relativePosition;
  }

  /**
   * Equal when both chapter identifier and relative position match. chapterIdentifier must be
   * non-null for equals and hashCode.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AdPosition that = (AdPosition) o;
    if (!chapterIdentifier.equals(that.chapterIdentifier)) {
      return false;
    }
    return relativePosition == that.relativePosition;
  }

  @Override
  public int hashCode() {
    int result = chapterIdentifier.hashCode();
    // The usual 31 multiplier combines the two field hashes.
    result = 31 * result + relativePosition.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "AdPosition{"
        + "chapterIdentifier='" + chapterIdentifier + '\''
        + ", relativePosition=" + relativePosition
        + '}';
  }

  public enum RelativePosition {
    RELATIVE_POSITION_BEFORE,
    RELATIVE_POSITION_AFTER,
  }
}
