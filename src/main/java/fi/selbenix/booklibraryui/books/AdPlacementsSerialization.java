/*
 * Converts lists of AdPlacement to and from a JSON array. Each element holds an "ad" object
 * (identifier, url) and a "placement" object (chapter-identifier, position "before" or "after").
 * jsonFromAdPlacements and adPlacementsFromJson are inverses for both enum values, so the output
 * of one can be read back by the other. Unlike the parser, both directions are all-or-nothing: any
 * bad element makes the whole call return null rather than a partial list.
 */
package fi.selbenix.booklibraryui.books;

import fi.selbenix.common.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializes and deserializes the native ad representation.
 * Unlike {@link AdPlacementsParser}, this class uses its own JSON format.
 */
class AdPlacementsSerialization {
  /**
   * These key and value strings define the stored format; changing any of them makes JSON written
   * earlier unreadable by adPlacementsFromJson.
   */
  private static final String KEY_AD = "ad";
  private static final String KEY_PLACEMENT = "placement";
  private static final String KEY_AD_IDENTIFIER = "identifier";
  private static final String KEY_AD_URL = "url";
  private static final String KEY_CHAPTER_IDENTIFIER = "chapter-identifier";
  private static final String KEY_POSITION = "position";

  private static final String VALUE_BEFORE = "before";
  private static final String VALUE_AFTER = "after";

  public AdPlacementsSerialization() {
  }

  /**
   * Returns null, not an empty list, if any element lacks a key, has an invalid URL or has an
   * unknown position string; an empty array gives an empty list. Callers must therefore treat null
   * as failure.
   */
  public static List<AdPlacement> adPlacementsFromJson(JSONArray jsonArray) {
    List<AdPlacement> adPlacements = new ArrayList<>();
    for (int i = 0; i < jsonArray.length(); ++i) {
      try {
        JSONObject adPlacementJSON = jsonArray.getJSONObject(i);
        JSONObject adJSON = adPlacementJSON.getJSONObject(KEY_AD);
        RichieAd ad = parseAd(adJSON);
        JSONObject adPositionJSON = adPlacementJSON.getJSONObject(KEY_PLACEMENT);
        AdPosition adPosition = parseAdPosition(adPositionJSON);
        // parseAd and parseAdPosition report bad values by returning null rather than throwing, so
        // this check is what turns them into a failed result.
        if (ad == null || adPosition == null) {
          return null;
        }
        adPlacements.add(new AdPlacement(ad, adPosition));
      } catch (JSONException e) {
        Log.error(e);
        return null;
      }
    }
    return adPlacements;
  }

  private static JSONObject jsonForAd(RichieAd ad) throws JSONException {
    JSONObject result = new JSONObject();
    result.put(KEY_AD_IDENTIFIER, ad.identifier);
    result.put(KEY_AD_URL, ad.url.toString());
    return result;
  }

  /**
   * Maps the enum to its stored string. The default branch returns null, and jsonFromAdPlacements
   * turns that into a null result for the whole list.
   */
  private static JSONObject jsonForPosition(AdPosition adPosition) throws JSONException {
    String positionString;
    switch (adPosition.relativePosition) {
      case RELATIVE_POSITION_BEFORE:
        positionString = VALUE_BEFORE;
        break;
      case RELATIVE_POSITION_AFTER:
        positionString = VALUE_AFTER;
        break;
      default:
        Log.error("Unknown position: " + adPosition);
        return null;
    }
    JSONObject result = new JSONObject();
    result.put(KEY_CHAPTER_IDENTIFIER, adPosition.chapterIdentifier);
    result.put(KEY_POSITION, positionString);
    return result;
  }

  /**
   * Output elements keep the order of the input list. Any failure in any element returns null
   * instead of a partial array.
   */
  public static JSONArray jsonFromAdPlacements(List<AdPlacement> adPlacements) {
    JSONArray json = new JSONArray();
    for (AdPlacement placement : adPlacements) {
      // These are declared outside the first try so the second try block can still use them.
      JSONObject adJSON = null;
      JSONObject placementJSON = null;
      try {
        adJSON = jsonForAd(placement.ad);
        placementJSON = jsonForPosition(placement.position);
        if (placementJSON == null) {
          return null;
        }
      } catch (JSONException e) {
        Log.error(e);
        return null;
      }
      JSONObject combinedJSON = new JSONObject();
      try {
        combinedJSON.put(KEY_AD, adJSON);
        combinedJSON.put(KEY_PLACEMENT, placementJSON);
      } catch (JSONException e) {
        Log.error(e);
        return null;
      }
      json.put(combinedJSON);
    }
    return json;
  }

  /**
   * A malformed url string is logged and returns null, while missing keys throw JSONException to
   * the caller, which also ends in null.
   */
  private static RichieAd parseAd(JSONObject adJSON) throws JSONException {
    String identifier = adJSON.getString(KEY_AD_IDENTIFIER);
    String urlString = adJSON.getString(KEY_AD_URL);
    URL url;
    try {
      url = new URL(urlString);
    } catch (MalformedURLException e) {
      Log.error(e);
      return null;
    }
    return new RichieAd(identifier, url);
  }

  /**
   * Uses the same before/after mapping as the parser but reads this format's keys; an unknown
   * position value returns null.
   */
  private static AdPosition parseAdPosition(JSONObject adPlacementJSON) throws JSONException {
    String chapterTarget = adPlacementJSON.getString(KEY_CHAPTER_IDENTIFIER);
    String placementType = adPlacementJSON.getString(KEY_POSITION);
    boolean isBeforePlacement = VALUE_BEFORE.equals(placementType);
    boolean isAfterPlacement = VALUE_AFTER.equals(placementType);
    if (!isBeforePlacement && !isAfterPlacement) {
      return null;
    }
    AdPosition.RelativePosition relativePosition;
    if (isBeforePlacement) {
      relativePosition = AdPosition.RelativePosition.RELATIVE_POSITION_BEFORE;
    } else {
      relativePosition = AdPosition.RelativePosition.RELATIVE_POSITION_AFTER;
    }
    return new AdPosition(chapterTarget, relativePosition);
  }
}
