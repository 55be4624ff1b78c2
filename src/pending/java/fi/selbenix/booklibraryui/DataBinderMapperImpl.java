/*
 * Turns inflated layout roots into their data-binding objects and translates between layout tags,
 * layout resource ids and binding-variable ids for the AndroidX data binding runtime. A layout
 * resource id first passes through INTERNAL_LAYOUT_ID_LOOKUP to a local constant from 1 to 35. The
 * switch in getDataBinder picks the binding class for that constant, and the root view's tag must
 * then equal that layout's "layout/<name>_0" string before the binding is built.
 * InnerLayoutIdLookup serves the reverse direction, tag to layout id, for getLayoutId, and
 * InnerBrLookup turns numeric binding-variable ids back into names for convertBrIdToString. All
 * three tables are static, filled once when their class is initialized and only read afterward by
 * the methods here.
 */
package fi.selbenix.booklibraryui;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.HashMap;

/**
 * Each layout listed here needs four matching entries kept in step: a LAYOUT_ constant, a put into
 * INTERNAL_LAYOUT_ID_LOOKUP, a case in the single-view getDataBinder switch, and a tag entry in
 * InnerLayoutIdLookup. A gap in the lookup put or the switch case makes getDataBinder return null
 * for that layout, and a gap in the tag table makes getLayoutId return 0 for its tag.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Holds no instance state; every method reads the static tables, so any number of instances
   * behave the same.
   */
  public DataBinderMapperImpl() {
  }

  /**
   * Builds the binding for a single inflated root view. The layout id is translated to a local
   * constant, the root's tag is required, and that constant's case constructs the matching
   * BindingImpl only if the tag equals the expected string, so a root inflated from one layout
   * cannot be bound as another. Layout ids that were never put into the lookup yield null rather
   * than an exception.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, android.view.View view, int layoutId) {
    // SparseIntArray.get returns 0 for a missing key, which is why every LAYOUT_ constant starts
    // at 1: any id that was never put in the table gives 0 and skips straight to the null return
    // at the end.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read only once the layout is known, so unknown layouts never throw; a known
      // layout whose root carries no tag is an error and fails with RuntimeException instead of
      // returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // There is no default branch: every value above 0 that INTERNAL_LAYOUT_ID_LOOKUP can return
      // is one of the 35 constants, and each has a case that either returns or throws, so the
      // final return is reached only through the 0 result.
      switch(localizedLayoutId) {
        // Trace for this case: R.layout.activity_audiobook_player maps to 1, and the root's tag
        // must be exactly "layout/activity_audiobook_player_0". The literal is the receiver of
        // equals, so a tag of another type, such as an Integer, compares false and lands on the
        // IllegalArgumentException, whose message shows that tag's toString.
        case  LAYOUT_ACTIVITYAUDIOBOOKPLAYER: {
          if ("layout/activity_audiobook_player_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.ActivityAudiobookPlayerBindingImpl(component, view);
          }
          // The message names the expected layout and the tag actually received, which shows at
          // once when a root from a different layout was passed with this layout's id.
          throw new IllegalArgumentException("The tag for activity_audiobook_player is invalid. Received: " + tag);
        }
        case  LAYOUT_AUDIOBOOKSSHEETLISTITEM: {
          if ("layout/audiobooks_sheet_list_item_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.AudiobooksSheetListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for audiobooks_sheet_list_item is invalid. Received: " + tag);
        }
        // R.layout.audiobooks_toc_entry maps to 3 here, separate from toc_entry at 35; the two tag
        // literals differ only by prefix, so each root must carry its own layout's tag to reach
        // its own binding class.
        case  LAYOUT_AUDIOBOOKSTOCENTRY: {
          if ("layout/audiobooks_toc_entry_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.AudiobooksTocEntryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for audiobooks_toc_entry is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIACTIONBARPLAYLIST: {
          if ("layout/booklibraryui_action_bar_playlist_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiActionBarPlaylistBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_action_bar_playlist is invalid. Received: " + tag);
        }
        // Tags are compared whole, not by prefix, so a root tagged
        // "layout/booklibraryui_action_bar_title_default_0" fails this case and throws, even
        // though its text starts with this layout's name.
        case  LAYOUT_BOOKLIBRARYUIACTIONBARTITLE: {
          if ("layout/booklibraryui_action_bar_title_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiActionBarTitleBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_action_bar_title is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIACTIONBARTITLEDEFAULT: {
          if ("layout/booklibraryui_action_bar_title_default_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiActionBarTitleDefaultBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_action_bar_title_default is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIADDTOPLAYLISTITEM: {
          if ("layout/booklibraryui_add_to_playlist_item_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiAddToPlaylistItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_add_to_playlist_item is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIBOOKACTIONSMENUITEM: {
          if ("layout/booklibraryui_book_actions_menu_item_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiBookActionsMenuItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_book_actions_menu_item is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIBOOKDETAILITEM: {
          if ("layout/booklibraryui_book_detail_item_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiBookDetailItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_book_detail_item is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIBOOKLISTITEM: {
          if ("layout/booklibraryui_book_list_item_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiBookListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_book_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUICATEGORYLISTITEM: {
          if ("layout/booklibraryui_category_list_item_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiCategoryListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_category_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUICOMPOSITIONLISTITEM: {
          if ("layout/booklibraryui_composition_list_item_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiCompositionListItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_composition_list_item is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUICUSTOMACTIONBAR: {
          if ("layout/booklibraryui_custom_action_bar_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiCustomActionBarBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_custom_action_bar is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIDETAILCOVERHEADER: {
          if ("layout/booklibraryui_detail_cover_header_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailCoverHeaderBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_detail_cover_header is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIDETAILMUSICITEM: {
          if ("layout/booklibraryui_detail_music_item_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailMusicItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_detail_music_item is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIDETAILRELATEDLIST: {
          if ("layout/booklibraryui_detail_related_list_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailRelatedListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_detail_related_list is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIDETAILTITLEAUTHOR: {
          if ("layout/booklibraryui_detail_title_author_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiDetailTitleAuthorBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_detail_title_author is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIFRAGMENTBOOKDETAILS: {
          if ("layout/booklibraryui_fragment_book_details_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentBookDetailsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_fragment_book_details is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIFRAGMENTLIBRARY: {
          if ("layout/booklibraryui_fragment_library_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentLibraryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_fragment_library is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIFRAGMENTPODCAST: {
          if ("layout/booklibraryui_fragment_podcast_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentPodcastBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_fragment_podcast is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIFRAGMENTSEARCH: {
          if ("layout/booklibraryui_fragment_search_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiFragmentSearchBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_fragment_search is invalid. Received: " + tag);
        }
        // The constructor for this layout takes a View array, so the lone root is wrapped in a
        // one-element array; the multi-root overload below builds the same class from the caller's
        // full array.
        case  LAYOUT_BOOKLIBRARYUILIBRARYSEGMENTEDCONTROLSEGMENTS: {
          if ("layout/booklibraryui_library_segmented_control_segments_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiLibrarySegmentedControlSegmentsBindingImpl(component, new android.view.View[]{view});
          }
          throw new IllegalArgumentException("The tag for booklibraryui_library_segmented_control_segments is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUILOADINGERROROVERLAY: {
          if ("layout/booklibraryui_loading_error_overlay_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingErrorOverlayBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_loading_error_overlay is invalid. Received: " + tag);
        }
        // As with the action bar titles, the spinner and spinner overlay tags share a prefix, and
        // only an exact match of the whole literal selects this case's binding.
        case  LAYOUT_BOOKLIBRARYUILOADINGSPINNER: {
          if ("layout/booklibraryui_loading_spinner_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingSpinnerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_loading_spinner is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUILOADINGSPINNEROVERLAY: {
          if ("layout/booklibraryui_loading_spinner_overlay_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiLoadingSpinnerOverlayBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_loading_spinner_overlay is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIMAINLAYOUT: {
          if ("layout/booklibraryui_main_layout_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiMainLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_main_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIMEDIAFILTERPICKERITEM: {
          if ("layout/booklibraryui_media_filter_picker_item_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiMediaFilterPickerItemBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_media_filter_picker_item is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIMINIPLAYER: {
          if ("layout/booklibraryui_miniplayer_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_miniplayer is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUIRATEBOOK: {
          if ("layout/booklibraryui_rate_book_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiRateBookBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_rate_book is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUISEARCHBUTTON: {
          if ("layout/booklibraryui_search_button_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiSearchButtonBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_search_button is invalid. Received: " + tag);
        }
        // Same wrapping as the library segmented control case: the single root becomes a
        // one-element array to fit the View[] constructor that the multi-root overload also calls.
        case  LAYOUT_BOOKLIBRARYUISEGMENTEDCONTROLBOOKTYPESEGMENTS: {
          if ("layout/booklibraryui_segmented_control_book_type_segments_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiSegmentedControlBookTypeSegmentsBindingImpl(component, new android.view.View[]{view});
          }
          throw new IllegalArgumentException("The tag for booklibraryui_segmented_control_book_type_segments is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUISPINNERDIALOG: {
          if ("layout/booklibraryui_spinner_dialog_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiSpinnerDialogBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_spinner_dialog is invalid. Received: " + tag);
        }
        case  LAYOUT_EMPTYSHEETLAYOUT: {
          if ("layout/empty_sheet_layout_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.EmptySheetLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for empty_sheet_layout is invalid. Received: " + tag);
        }
        case  LAYOUT_READINGACTIVITYACTIONBARLAYOUT: {
          if ("layout/reading_activity_action_bar_layout_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.ReadingActivityActionBarLayoutBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for reading_activity_action_bar_layout is invalid. Received: " + tag);
        }
        // Highest constant, 35, which is also the initial capacity given to
        // INTERNAL_LAYOUT_ID_LOOKUP and to the tag table.
        case  LAYOUT_TOCENTRY: {
          if ("layout/toc_entry_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.TocEntryBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for toc_entry is invalid. Received: " + tag);
        }
      }
    }
    // Reached only when the layout id was absent from INTERNAL_LAYOUT_ID_LOOKUP, since every known
    // constant's case returns or throws.
    return null;
  }

  /**
   * Multi-root variant: only the two segmented-control layouts have cases, and the first view's
   * tag decides validity. Every other known layout falls out of the switch and returns null here;
   * for example R.layout.toc_entry maps to 35, matches no case, and yields null even though the
   * single-view overload would bind it.
   */
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, android.view.View[] views, int layoutId) {
    // Null or empty arrays return null before views[0] is touched, which would otherwise throw
    // NullPointerException or ArrayIndexOutOfBoundsException.
    if(views == null || views.length == 0) {
      return null;
    }
    // Same lookup as the single-view overload, with 0 meaning the id was never registered.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked; tags on views[1] and later are not read by this
      // method.
      final Object tag = views[0].getTag();
      // A known layout whose first view has no tag throws here just as in the single-view
      // overload, rather than returning null.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        // Both cases mirror the single-view cases for the same constants, differing only in that
        // the caller's whole array goes to the constructor instead of a one-element wrapper.
        case  LAYOUT_BOOKLIBRARYUILIBRARYSEGMENTEDCONTROLSEGMENTS: {
          if ("layout/booklibraryui_library_segmented_control_segments_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiLibrarySegmentedControlSegmentsBindingImpl(component, views);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_library_segmented_control_segments is invalid. Received: " + tag);
        }
        case  LAYOUT_BOOKLIBRARYUISEGMENTEDCONTROLBOOKTYPESEGMENTS: {
          if ("layout/booklibraryui_segmented_control_book_type_segments_0".equals(tag)) {
            return new fi.selbenix.booklibraryui.databinding.BooklibraryuiSegmentedControlBookTypeSegmentsBindingImpl(component, views);
          }
          throw new IllegalArgumentException("The tag for booklibraryui_segmented_control_book_type_segments is invalid. Received: " + tag);
        }
      }
    }
    // Reached both for unregistered layout ids and for registered layouts that have no multi-root
    // case above.
    return null;
  }

  /**
   * Reverse of the tag check: turns a root's tag string into its R.layout id. For example
   * "layout/toc_entry_0" returns R.layout.toc_entry, while "layout/toc_entry_1", any other
   * unlisted string, and null all return 0.
   */
  @Override
  public int getLayoutId(String tag) {
    // HashMap.get(null) would also find nothing, since no null key is stored, so this early exit
    // gives the same 0 without the lookup.
    if (tag == null) {
      return 0;
    }
    // The map holds boxed Integers, so the null check must come before unboxing; unboxing a
    // missing entry directly would throw NullPointerException.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  /**
   * Turns a binding-variable id back into its name from InnerBrLookup. Ids 0 through 225 are all
   * present; any other id, negatives included, gives null because SparseArray.get returns null for
   * a missing key. For example 1 gives "accentColor" and 225 gives "unselectedColor".
   */
  @Override
  public String convertBrIdToString(int localId) {
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  /**
   * Returns the mappers this one depends on: exactly one entry, the base adapters mapper, and a
   * new list and a new mapper instance are built on every call.
   */
  @Override
  public java.util.List<DataBinderMapper> collectDependencies() {
    // Capacity 1 matches the single dependency added on the next line.
    java.util.ArrayList<DataBinderMapper> result = new java.util.ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Local layout constants run densely from 1 to 35; they must stay positive because 0 is the
   * not-found value of INTERNAL_LAYOUT_ID_LOOKUP, and distinct because the switch rejects
   * duplicate case labels at compile time.
   */
  private static final int LAYOUT_ACTIVITYAUDIOBOOKPLAYER = 1;

  private static final int LAYOUT_AUDIOBOOKSSHEETLISTITEM = 2;

  private static final int LAYOUT_AUDIOBOOKSTOCENTRY = 3;

  private static final int LAYOUT_BOOKLIBRARYUIACTIONBARPLAYLIST = 4;

  private static final int LAYOUT_BOOKLIBRARYUIACTIONBARTITLE = 5;

  private static final int LAYOUT_BOOKLIBRARYUIACTIONBARTITLEDEFAULT = 6;

  private static final int LAYOUT_BOOKLIBRARYUIADDTOPLAYLISTITEM = 7;

  private static final int LAYOUT_BOOKLIBRARYUIBOOKACTIONSMENUITEM = 8;

  private static final int LAYOUT_BOOKLIBRARYUIBOOKDETAILITEM = 9;

  private static final int LAYOUT_BOOKLIBRARYUIBOOKLISTITEM = 10;

  private static final int LAYOUT_BOOKLIBRARYUICATEGORYLISTITEM = 11;

  private static final int LAYOUT_BOOKLIBRARYUICOMPOSITIONLISTITEM = 12;

  private static final int LAYOUT_BOOKLIBRARYUICUSTOMACTIONBAR = 13;

  private static final int LAYOUT_BOOKLIBRARYUIDETAILCOVERHEADER = 14;

  private static final int LAYOUT_BOOKLIBRARYUIDETAILMUSICITEM = 15;

  private static final int LAYOUT_BOOKLIBRARYUIDETAILRELATEDLIST = 16;

  private static final int LAYOUT_BOOKLIBRARYUIDETAILTITLEAUTHOR = 17;

  private static final int LAYOUT_BOOKLIBRARYUIFRAGMENTBOOKDETAILS = 18;

  private static final int LAYOUT_BOOKLIBRARYUIFRAGMENTLIBRARY = 19;

  private static final int LAYOUT_BOOKLIBRARYUIFRAGMENTPODCAST = 20;

  private static final int LAYOUT_BOOKLIBRARYUIFRAGMENTSEARCH = 21;

  private static final int LAYOUT_BOOKLIBRARYUILIBRARYSEGMENTEDCONTROLSEGMENTS = 22;

  private static final int LAYOUT_BOOKLIBRARYUILOADINGERROROVERLAY = 23;

  private static final int LAYOUT_BOOKLIBRARYUILOADINGSPINNER = 24;

  private static final int LAYOUT_BOOKLIBRARYUILOADINGSPINNEROVERLAY = 25;

  private static final int LAYOUT_BOOKLIBRARYUIMAINLAYOUT = 26;

  private static final int LAYOUT_BOOKLIBRARYUIMEDIAFILTERPICKERITEM = 27;

  private static final int LAYOUT_BOOKLIBRARYUIMINIPLAYER = 28;

  private static final int LAYOUT_BOOKLIBRARYUIRATEBOOK = 29;

  private static final int LAYOUT_BOOKLIBRARYUISEARCHBUTTON = 30;

  private static final int LAYOUT_BOOKLIBRARYUISEGMENTEDCONTROLBOOKTYPESEGMENTS = 31;

  private static final int LAYOUT_BOOKLIBRARYUISPINNERDIALOG = 32;

  private static final int LAYOUT_EMPTYSHEETLAYOUT = 33;

  private static final int LAYOUT_READINGACTIVITYACTIONBARLAYOUT = 34;

  private static final int LAYOUT_TOCENTRY = 35;

  // Maps R.layout ids to the local layout constants handled in getDataBinder.
  private static final android.util.SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new android.util.SparseIntArray(35);

  static {
    // Runs once during class initialization, after the table field above is assigned, because
    // static initializers run in source order. SparseIntArray keeps its keys sorted and finds them
    // by binary search, so the order of these puts changes only insertion work, never lookup
    // results.
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.activity_audiobook_player, LAYOUT_ACTIVITYAUDIOBOOKPLAYER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.audiobooks_sheet_list_item, LAYOUT_AUDIOBOOKSSHEETLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.audiobooks_toc_entry, LAYOUT_AUDIOBOOKSTOCENTRY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_action_bar_playlist, LAYOUT_BOOKLIBRARYUIACTIONBARPLAYLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_action_bar_title, LAYOUT_BOOKLIBRARYUIACTIONBARTITLE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_action_bar_title_default, LAYOUT_BOOKLIBRARYUIACTIONBARTITLEDEFAULT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_add_to_playlist_item, LAYOUT_BOOKLIBRARYUIADDTOPLAYLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_book_actions_menu_item, LAYOUT_BOOKLIBRARYUIBOOKACTIONSMENUITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_book_detail_item, LAYOUT_BOOKLIBRARYUIBOOKDETAILITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_book_list_item, LAYOUT_BOOKLIBRARYUIBOOKLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_category_list_item, LAYOUT_BOOKLIBRARYUICATEGORYLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_composition_list_item, LAYOUT_BOOKLIBRARYUICOMPOSITIONLISTITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_custom_action_bar, LAYOUT_BOOKLIBRARYUICUSTOMACTIONBAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_detail_cover_header, LAYOUT_BOOKLIBRARYUIDETAILCOVERHEADER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_detail_music_item, LAYOUT_BOOKLIBRARYUIDETAILMUSICITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_detail_related_list, LAYOUT_BOOKLIBRARYUIDETAILRELATEDLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_detail_title_author, LAYOUT_BOOKLIBRARYUIDETAILTITLEAUTHOR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_fragment_book_details, LAYOUT_BOOKLIBRARYUIFRAGMENTBOOKDETAILS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_fragment_library, LAYOUT_BOOKLIBRARYUIFRAGMENTLIBRARY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_fragment_podcast, LAYOUT_BOOKLIBRARYUIFRAGMENTPODCAST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_fragment_search, LAYOUT_BOOKLIBRARYUIFRAGMENTSEARCH);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_library_segmented_control_segments, LAYOUT_BOOKLIBRARYUILIBRARYSEGMENTEDCONTROLSEGMENTS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_loading_error_overlay, LAYOUT_BOOKLIBRARYUILOADINGERROROVERLAY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_loading_spinner, LAYOUT_BOOKLIBRARYUILOADINGSPINNER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_loading_spinner_overlay, LAYOUT_BOOKLIBRARYUILOADINGSPINNEROVERLAY);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_main_layout, LAYOUT_BOOKLIBRARYUIMAINLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_media_filter_picker_item, LAYOUT_BOOKLIBRARYUIMEDIAFILTERPICKERITEM);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_miniplayer, LAYOUT_BOOKLIBRARYUIMINIPLAYER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_rate_book, LAYOUT_BOOKLIBRARYUIRATEBOOK);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_search_button, LAYOUT_BOOKLIBRARYUISEARCHBUTTON);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_segmented_control_book_type_segments, LAYOUT_BOOKLIBRARYUISEGMENTEDCONTROLBOOKTYPESEGMENTS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.booklibraryui_spinner_dialog, LAYOUT_BOOKLIBRARYUISPINNERDIALOG);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.empty_sheet_layout, LAYOUT_EMPTYSHEETLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.reading_activity_action_bar_layout, LAYOUT_READINGACTIVITYACTIONBARLAYOUT);
    INTERNAL_LAYOUT_ID_LOOKUP.put(fi.selbenix.booklibraryui.R.layout.toc_entry, LAYOUT_TOCENTRY);
  }

  /**
   * Table from binding-variable ids to names, read by convertBrIdToString; its keys run without
   * gaps from 0 to 225.
   */
  public static class InnerBrLookup {
    /**
     * Capacity 226 equals the number of ids, 0 through 225, so filling the array below needs no
     * growth.
     */
    static final android.util.SparseArray<String> sKeys = new android.util.SparseArray<String>(226);

    static {
      // Id 0 maps to "_all", the BR name data binding uses for a change to every property at once.
      sKeys.put(0, "_all");
      sKeys.put(1, "accentColor");
      sKeys.put(2, "actionBarButtonTintColor");
      sKeys.put(3, "actionBarLabelButtonColor");
      sKeys.put(4, "actionBarLabelButtonFont");
      sKeys.put(5, "actionBarTitleFont");
      sKeys.put(6, "alertMessageFont");
      sKeys.put(7, "audiobooksTotalTimeRemaining");
      sKeys.put(8, "backgroundBorderColor");
      sKeys.put(9, "bookActionsMenuItemFont");
      sKeys.put(10, "bookActionsMenuItemTintColor");
      sKeys.put(11, "bookCoverLoadingBackgroundColor");
      sKeys.put(12, "bookDetailDetailColor");
      sKeys.put(13, "bookDetailTitleColor");
      sKeys.put(14, "bookDetailsBackgroundBottomColor");
      sKeys.put(15, "bookDetailsBackgroundTopColor");
      sKeys.put(16, "bookDetailsBookAuthorColor");
      sKeys.put(17, "bookDetailsBookTitleColor");
      sKeys.put(18, "bookDetailsReviewBackgroundColor");
      sKeys.put(19, "bookDetailsTextColor");
      sKeys.put(20, "bookListItemAuthorColor");
      sKeys.put(21, "bookListItemAuthorFont");
      sKeys.put(22, "bookListItemCoverOverlayTitleFont");
      sKeys.put(23, "bookListItemRatingNotRatedColor");
      sKeys.put(24, "bookListItemRatingRatedColor");
      sKeys.put(25, "bookListItemTitleColor");
      sKeys.put(26, "bookListItemTitleFont");
      sKeys.put(27, "borderBackground");
      sKeys.put(28, "bottomTabBarItemFont");
      sKeys.put(29, "buttonBackgroundColor");
      sKeys.put(30, "buttonDisabledColor");
      sKeys.put(31, "buttonSelector");
      sKeys.put(32, "buttonSelectorEmptyLibrary");
      sKeys.put(33, "buttonSelectorSmall");
      sKeys.put(34, "buttonTitle");
      sKeys.put(35, "categoryListDividerColor");
      sKeys.put(36, "categoryListItemColor");
      sKeys.put(37, "categoryListItemFont");
      sKeys.put(38, "categoryListTitleFont");
      sKeys.put(39, "circleShape");
      sKeys.put(40, "circularProgress");
      sKeys.put(41, "compositionItemBookAuthorColor");
      sKeys.put(42, "compositionItemBookAuthorFont");
      sKeys.put(43, "compositionItemBookTitleColor");
      sKeys.put(44, "compositionItemBookTitleFont");
      sKeys.put(45, "compositionItemDefaultTextColor");
      sKeys.put(46, "compositionItemDescriptionColor");
      sKeys.put(47, "compositionItemDescriptionFont");
      sKeys.put(48, "compositionItemPodcastEpisodeCountColor");
      sKeys.put(49, "compositionItemTitleColor");
      sKeys.put(50, "compositionItemTitleFont");
      sKeys.put(51, "compositionItemTitleSmallColor");
      sKeys.put(52, "compositionItemTitleSmallFont");
      sKeys.put(53, "compositionListFeatureItemGradient");
      sKeys.put(54, "defaultActionBarBackgroundColor");
      sKeys.put(55, "defaultActionBarTitleColor");
      sKeys.put(56, "detailAuthorFont");
      sKeys.put(57, "detailBottomDetailTextFont");
      sKeys.put(58, "detailBottomDetailTitleFont");
      sKeys.put(59, "detailButtonFont");
      sKeys.put(60, "detailCoverBackgroundGradient");
      sKeys.put(61, "detailDescriptionFont");
      sKeys.put(62, "detailDownloadProgressBorderColor");
      sKeys.put(63, "detailDownloadProgressCircleColor");
      sKeys.put(64, "detailItemDivider");
      sKeys.put(65, "detailItemDividerColor");
      sKeys.put(66, "detailRateBookTitleFont");
      sKeys.put(67, "detailReviewCountColor");
      sKeys.put(68, "detailReviewCountFont");
      sKeys.put(69, "detailReviewFont");
      sKeys.put(70, "detailReviewTitleFont");
      sKeys.put(71, "detailSecondaryButtonBackground");
      sKeys.put(72, "detailSecondaryButtonContentFont");
      sKeys.put(73, "detailSecondaryButtonFont");
      sKeys.put(74, "detailSecondaryDownload");
      sKeys.put(75, "detailSecondaryGradient");
      sKeys.put(76, "detailSecondaryGradientEnd");
      sKeys.put(77, "detailSecondaryGradientStart");
      sKeys.put(78, "detailSecondaryReadingList");
      sKeys.put(79, "detailSongItemArtistFont");
      sKeys.put(80, "detailSongItemTitleFont");
      sKeys.put(81, "detailTitleFont");
      sKeys.put(82, "detailUpcomingTitleColor");
      sKeys.put(83, "detailUpcomingTitleFont");
      sKeys.put(84, "dragHandleTintColor");
      sKeys.put(85, "editModeButtonFont");
      sKeys.put(86, "editModeDelete");
      sKeys.put(87, "editModeDeleteSelector");
      sKeys.put(88, "editModeSelectAll");
      sKeys.put(89, "editModeSelectAllSelector");
      sKeys.put(90, "emptyLibraryButtonBackgroundColor");
      sKeys.put(91, "emptyLibraryButtonTextColor");
      sKeys.put(92, "emptyLibraryDescriptionColor");
      sKeys.put(93, "emptyLibraryTitle");
      sKeys.put(94, "filterListItemBackgroundColor");
      sKeys.put(95, "filterListItemBackgroundSelectedColor");
      sKeys.put(96, "libraryEditModeDeleteButtonBackgroundDefaultColor");
      sKeys.put(97, "libraryEditModeDeleteButtonBackgroundDisabledColor");
      sKeys.put(98, "libraryEditModeDeleteButtonBackgroundPressedColor");
      sKeys.put(99, "libraryEditModeDeleteButtonBackgroundStrokeDefaultColor");
      sKeys.put(100, "libraryEditModeDeleteButtonBackgroundStrokeDisabledColor");
      sKeys.put(101, "libraryEditModeDeleteButtonBackgroundStrokePressedColor");
      sKeys.put(102, "libraryEditModeDeleteButtonTextDefaultColor");
      sKeys.put(103, "libraryEditModeDeleteButtonTextDisabledColor");
      sKeys.put(104, "libraryEditModeDeleteButtonTextPressedColor");
      sKeys.put(105, "libraryEditModeSelectAllButtonBackgroundDefaultColor");
      sKeys.put(106, "libraryEditModeSelectAllButtonBackgroundDisabledColor");
      sKeys.put(107, "libraryEditModeSelectAllButtonBackgroundPressedColor");
      sKeys.put(108, "libraryEditModeSelectAllButtonBackgroundStrokeDefaultColor");
      sKeys.put(109, "libraryEditModeSelectAllButtonBackgroundStrokeDisabledColor");
      sKeys.put(110, "libraryEditModeSelectAllButtonBackgroundStrokePressedColor");
      sKeys.put(111, "libraryEditModeSelectAllButtonTextDefaultColor");
      sKeys.put(112, "libraryEditModeSelectAllButtonTextDisabledColor");
      sKeys.put(113, "libraryEditModeSelectAllButtonTextPressedColor");
      sKeys.put(114, "libraryEmptyLibraryButtonFont");
      sKeys.put(115, "libraryEmptyLibraryDescriptionFont");
      sKeys.put(116, "librarySelectedItemOverlayBackgroundColor");
      sKeys.put(117, "mainBackgroundColor");
      sKeys.put(118, "miniplayerBackgroundColor");
      sKeys.put(119, "miniplayerButtonTint");
      sKeys.put(120, "miniplayerRemainingColor");
      sKeys.put(121, "miniplayerRemainingFont");
      sKeys.put(122, "miniplayerTitleColor");
      sKeys.put(123, "miniplayerTitleFont");
      sKeys.put(124, "musicItemArtistColor");
      sKeys.put(125, "musicItemCaretColor");
      sKeys.put(126, "musicItemTitleColor");
      sKeys.put(127, "playerAuthorFont");
      sKeys.put(128, "playerCoverBackgroundGradient");
      sKeys.put(129, "playerDarkTintColor");
      sKeys.put(130, "playerMainTintColor");
      sKeys.put(131, "playerNoConnectionBackgroundColor");
      sKeys.put(132, "playerNoConnectionColor");
      sKeys.put(133, "playerPlayerBackgroundColor");
      sKeys.put(134, "playerSeekBar");
      sKeys.put(135, "playerSeekBarPositionFont");
      sKeys.put(136, "playerSeekBarProgressBackgroundTintColor");
      sKeys.put(137, "playerSeekBarProgressTintColor");
      sKeys.put(138, "playerSeekBarRemainingFont");
      sKeys.put(139, "playerSeekBarThumbTintColor");
      sKeys.put(140, "playerSheetBackground");
      sKeys.put(141, "playerSheetListItemFont");
      sKeys.put(142, "playerSheetText");
      sKeys.put(143, "playerSleepTimerFont");
      sKeys.put(144, "playerSleepTimerOffColor");
      sKeys.put(145, "playerSleepTimerOnColor");
      sKeys.put(146, "playerSpeedButtonFont");
      sKeys.put(147, "playerTitleFont");
      sKeys.put(148, "playerTocBackgroundColor");
      sKeys.put(149, "playerTocEntryDurationFont");
      sKeys.put(150, "playerTocEntryNotPlayableColor");
      sKeys.put(151, "playerTocEntryProgressBarBackgroundTintColor");
      sKeys.put(152, "playerTocEntryProgressBarTintColor");
      sKeys.put(153, "playerTocEntrySelectedBackgroundColor");
      sKeys.put(154, "playerTocEntrySelectedColor");
      sKeys.put(155, "playerTocEntryTitleFont");
      sKeys.put(156, "playerTocEntryUnselectedColor");
      sKeys.put(157, "playerTocProgressHeaderProgress");
      sKeys.put(158, "playerTocProgressHeaderProgressColor");
      sKeys.put(159, "playerTocProgressHeaderRemaining");
      sKeys.put(160, "playerTocProgressHeaderRemainingColor");
      sKeys.put(161, "playerTotalTimeRemainingFont");
      sKeys.put(162, "podcastEpisodeCountFont");
      sKeys.put(163, "podcastListAlternateBackgroundColor");
      sKeys.put(164, "podcastListAlternateTextColor");
      sKeys.put(165, "podcastListMainBackgroundColor");
      sKeys.put(166, "podcastListMainTextColor");
      sKeys.put(167, "primaryColor");
      sKeys.put(168, "primaryDarkColor");
      sKeys.put(169, "progressUnitFont");
      sKeys.put(170, "progressValueFont");
      sKeys.put(171, "readerThemeBlackAuxiliaryViewBackgroundColor");
      sKeys.put(172, "readerThemeBlackButtonBorderColor");
      sKeys.put(173, "readerThemeBlackControlTintColor");
      sKeys.put(174, "readerThemeBlackInactiveColor");
      sKeys.put(175, "readerThemeBlackPageColor");
      sKeys.put(176, "readerThemeBlackSelectedButtonBorderColor");
      sKeys.put(177, "readerThemeBlackTextColor");
      sKeys.put(178, "readerThemeBlackTocEntryTitleColor");
      sKeys.put(179, "readerThemeDarkAuxiliaryViewBackgroundColor");
      sKeys.put(180, "readerThemeDarkButtonBorderColor");
      sKeys.put(181, "readerThemeDarkControlTintColor");
      sKeys.put(182, "readerThemeDarkInactiveColor");
      sKeys.put(183, "readerThemeDarkPageColor");
      sKeys.put(184, "readerThemeDarkSelectedButtonBorderColor");
      sKeys.put(185, "readerThemeDarkTextColor");
      sKeys.put(186, "readerThemeDarkTocEntryTitleColor");
      sKeys.put(187, "readerThemeSepiaAuxiliaryViewBackgroundColor");
      sKeys.put(188, "readerThemeSepiaButtonBorderColor");
      sKeys.put(189, "readerThemeSepiaControlTintColor");
      sKeys.put(190, "readerThemeSepiaInactiveColor");
      sKeys.put(191, "readerThemeSepiaPageColor");
      sKeys.put(192, "readerThemeSepiaSelectedButtonBorderColor");
      sKeys.put(193, "readerThemeSepiaTextColor");
      sKeys.put(194, "readerThemeSepiaTocEntryTitleColor");
      sKeys.put(195, "readerThemeWhiteAuxiliaryViewBackgroundColor");
      sKeys.put(196, "readerThemeWhiteButtonBorderColor");
      sKeys.put(197, "readerThemeWhiteControlTintColor");
      sKeys.put(198, "readerThemeWhiteInactiveColor");
      sKeys.put(199, "readerThemeWhitePageColor");
      sKeys.put(200, "readerThemeWhiteSelectedButtonBorderColor");
      sKeys.put(201, "readerThemeWhiteTextColor");
      sKeys.put(202, "readerThemeWhiteTocEntryTitleColor");
      sKeys.put(203, "removeCircleTintColor");
      sKeys.put(204, "reviewButtonTitle");
      sKeys.put(205, "searchFieldBackground");
      sKeys.put(206, "searchFieldContainerBackgroundColor");
      sKeys.put(207, "searchViewFont");
      sKeys.put(208, "secondaryButtonFillSelectedColor");
      sKeys.put(209, "secondaryButtonFillUnselectedColor");
      sKeys.put(210, "secondaryButtonStrokeSelectedColor");
      sKeys.put(211, "secondaryButtonStrokeUnselectedColor");
      sKeys.put(212, "secondaryButtonTextColor");
      sKeys.put(213, "secondaryButtonTintSelectedColor");
      sKeys.put(214, "secondaryButtonTintUnselectedColor");
      sKeys.put(215, "segmentedControlCheckedFont");
      sKeys.put(216, "segmentedControlFont");
      sKeys.put(217, "segmentedControlTintColor");
      sKeys.put(218, "segmentedControlUncheckedFont");
      sKeys.put(219, "smallIconTint");
      sKeys.put(220, "tabBar");
      sKeys.put(221, "tabBarBackgroundColor");
      sKeys.put(222, "tabBarTintSelectedColor");
      sKeys.put(223, "tabBarTintUnselectedColor");
      sKeys.put(224, "transparentColor");
      // Last entry: 225 is the highest id, so convertBrIdToString(226) returns null.
      sKeys.put(225, "unselectedColor");
    }

    /**
     * No instances can be created outside this class; only its static table is read.
     */
    private InnerBrLookup() {
    }
  }

  /**
   * Table from tag strings to R.layout ids, read by getLayoutId. Each key is the exact literal
   * that the single-view getDataBinder compares against, so renaming one side without the other
   * makes getLayoutId and the tag check disagree.
   */
  public static class InnerLayoutIdLookup {
    /**
     * HashMap(35) rounds its table up to 64 buckets with a 0.75 load factor, giving a resize
     * threshold of 48, so the 35 entries below fit without rehashing.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(35);

    static {
      // Every key follows the "layout/<name>_0" form, and each value is also a key of
      // INTERNAL_LAYOUT_ID_LOOKUP, so a nonzero id from getLayoutId can be passed as the layoutId
      // of getDataBinder.
      sKeys.put("layout/activity_audiobook_player_0", fi.selbenix.booklibraryui.R.layout.activity_audiobook_player);
      sKeys.put("layout/audiobooks_sheet_list_item_0", fi.selbenix.booklibraryui.R.layout.audiobooks_sheet_list_item);
      sKeys.put("layout/audiobooks_toc_entry_0", fi.selbenix.booklibraryui.R.layout.audiobooks_toc_entry);
      sKeys.put("layout/booklibraryui_action_bar_playlist_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_action_bar_playlist);
      sKeys.put("layout/booklibraryui_action_bar_title_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_action_bar_title);
      sKeys.put("layout/booklibraryui_action_bar_title_default_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_action_bar_title_default);
      sKeys.put("layout/booklibraryui_add_to_playlist_item_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_add_to_playlist_item);
      sKeys.put("layout/booklibraryui_book_actions_menu_item_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_book_actions_menu_item);
      sKeys.put("layout/booklibraryui_book_detail_item_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_book_detail_item);
      sKeys.put("layout/booklibraryui_book_list_item_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_book_list_item);
      sKeys.put("layout/booklibraryui_category_list_item_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_category_list_item);
      sKeys.put("layout/booklibraryui_composition_list_item_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_composition_list_item);
      sKeys.put("layout/booklibraryui_custom_action_bar_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_custom_action_bar);
      sKeys.put("layout/booklibraryui_detail_cover_header_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_detail_cover_header);
      sKeys.put("layout/booklibraryui_detail_music_item_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_detail_music_item);
      sKeys.put("layout/booklibraryui_detail_related_list_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_detail_related_list);
      sKeys.put("layout/booklibraryui_detail_title_author_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_detail_title_author);
      sKeys.put("layout/booklibraryui_fragment_book_details_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_fragment_book_details);
      sKeys.put("layout/booklibraryui_fragment_library_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_fragment_library);
      sKeys.put("layout/booklibraryui_fragment_podcast_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_fragment_podcast);
      sKeys.put("layout/booklibraryui_fragment_search_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_fragment_search);
      sKeys.put("layout/booklibraryui_library_segmented_control_segments_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_library_segmented_control_segments);
      sKeys.put("layout/booklibraryui_loading_error_overlay_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_loading_error_overlay);
      sKeys.put("layout/booklibraryui_loading_spinner_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_loading_spinner);
      sKeys.put("layout/booklibraryui_loading_spinner_overlay_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_loading_spinner_overlay);
      sKeys.put("layout/booklibraryui_main_layout_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_main_layout);
      sKeys.put("layout/booklibraryui_media_filter_picker_item_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_media_filter_picker_item);
      sKeys.put("layout/booklibraryui_miniplayer_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_miniplayer);
      sKeys.put("layout/booklibraryui_rate_book_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_rate_book);
      sKeys.put("layout/booklibraryui_search_button_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_search_button);
      sKeys.put("layout/booklibraryui_segmented_control_book_type_segments_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_segmented_control_book_type_segments);
      sKeys.put("layout/booklibraryui_spinner_dialog_0", fi.selbenix.booklibraryui.R.layout.booklibraryui_spinner_dialog);
      sKeys.put("layout/empty_sheet_layout_0", fi.selbenix.booklibraryui.R.layout.empty_sheet_layout);
      sKeys.put("layout/reading_activity_action_bar_layout_0", fi.selbenix.booklibraryui.R.layout.reading_activity_action_bar_layout);
      sKeys.put("layout/toc_entry_0", fi.selbenix.booklibraryui.R.layout.toc_entry);
    }

    /**
     * Same private-constructor arrangement as InnerBrLookup: only the static sKeys table is read.
     */
    private InnerLayoutIdLookup() {
    }
  }
}
