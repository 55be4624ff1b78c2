/*
 * Maps an AdPosition onto a PositionMarker in the given Toc. "Before" a chapter is that chapter's
 * own marker. "After" a chapter is the next entry's marker, or a past-the-end marker when the
 * chapter is the last entry. Returns null when the chapter id is not in the Toc.
 */
package fi.selbenix.booklibraryui.books;

import fi.selbenix.common.Log;

class AdPositionConverter {
  public AdPositionConverter() {
  }

  public static PositionMarker positionMarker(AdPosition position, Toc toc) {
    TocEntry tocEntryForPosition = toc.tocEntryWithTargetIdentifier(position.chapterIdentifier);
    if (tocEntryForPosition == null) {
      return null;
    }
    switch (position.relativePosition) {
      case RELATIVE_POSITION_BEFORE: {
        return tocEntryForPosition.getPositionMarker();
      }
      case RELATIVE_POSITION_AFTER: {
        TocEntry nextTocEntry = toc.nextTocEntry(tocEntryForPosition);
        if (nextTocEntry != null) {
          return nextTocEntry.getPositionMarker();
        } else {
          // There is no next marker, so logically the next page begins somewhere past the end of the book.
          return PositionMarker.pastBookEndPositionMarker();
        }
      }
    }
    // Reached only if RelativePosition gains a value that the switch does not handle.
    Log.error("Unknown position: " + position.relativePosition);
    return null;
  }
}
