package fi.selbenix.booklibraryui.books;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Guid;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the ad placements of each book on the device with the date they were fetched: one JSON
 * file per book in {@code directory} ({@link AdPlacementsSerialization}'s form under
 * "placements", the date in milliseconds under "fetch-date"). Files are read and written on the
 * background executor; loads are answered on the main thread executor.
 */
class PerBookAdPlacementsStore {
  private static final String KEY_FETCH_DATE = "fetch-date";
  private static final String KEY_PLACEMENTS = "placements";

  /**
   * Gets the stored placements and their fetch date, or nulls when the book has none stored (the
   * exception tells why when they could not be read).
   */
  interface LoadCompletion {
    void onCompletion(@Nullable List<AdPlacement> adPlacements, @Nullable Date fetchDate, @Nullable Exception e);
  }

  @NonNull private final File mDirectory;
  @NonNull private final Executor mMainThreadExecutor;
  @NonNull private final Executor mBackgroundExecutor;

  public PerBookAdPlacementsStore(@NonNull File directory, @NonNull Executor mainThreadExecutor, @NonNull Executor backgroundExecutor) {
    mDirectory = directory;
    mMainThreadExecutor = mainThreadExecutor;
    mBackgroundExecutor = backgroundExecutor;
  }

  public void loadAdPlacements(@NonNull Guid guid, @NonNull LoadCompletion completion) {
    mBackgroundExecutor.execute(() -> {
      List<AdPlacement> placements = null;
      Date fetchDate = null;
      Exception error = null;
      String text = Helpers.loadStringFromDisk(file(guid));
      if (text != null) {
        try {
          JSONObject json = new JSONObject(text);
          placements = AdPlacementsSerialization.adPlacementsFromJson(json.getJSONArray(KEY_PLACEMENTS));
          fetchDate = new Date(json.getLong(KEY_FETCH_DATE));
        } catch (JSONException e) {
          Log.warn(e);
          error = e;
          placements = null;
          fetchDate = null;
        }
      }
      final List<AdPlacement> result = placements;
      final Date resultDate = fetchDate;
      final Exception resultError = error;
      mMainThreadExecutor.execute(() -> completion.onCompletion(result, resultDate, resultError));
    });
  }

  /** Stores {@code adPlacements} as the book's, fetched now. */
  public void storeAdPlacements(@NonNull List<AdPlacement> adPlacements, @NonNull Guid guid) {
    JSONArray placements = AdPlacementsSerialization.jsonFromAdPlacements(adPlacements);
    if (placements == null) {
      return;
    }
    long fetchDate = new Date().getTime();
    mBackgroundExecutor.execute(() -> {
      try {
        JSONObject json = new JSONObject();
        json.put(KEY_FETCH_DATE, fetchDate);
        json.put(KEY_PLACEMENTS, placements);
        mDirectory.mkdirs();
        if (!Helpers.saveStringToDisk(file(guid), json.toString())) {
          Log.warn("Could not store the ad placements of " + guid);
        }
      } catch (JSONException e) {
        Log.warn(e);
      }
    });
  }

  private File file(Guid guid) {
    return new File(mDirectory, guid + ".json");
  }
}
