/*
 * Turns two server JSON objects into per-book ad placements in two steps. parseAdsAndPositions
 * reads an object keyed by book and inverts it into a map from ad identifier to book Guid to
 * positions. placementsForAds then walks an object keyed by ad, builds a RichieAd from each ad's
 * URL, and joins it with that inverted map to give a list of AdPlacement per book Guid. The first
 * method's result must be passed to the second. Malformed entries are logged and skipped rather
 * than failing the whole parse.
 */
package fi.selbenix.booklibraryui.books;

import fi.selbenix.common.Guid;
import fi.selbenix.common.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses ad placements JSON into model classes.
 */
class AdPlacementsParser {
  public AdPlacementsParser() {
  }

  /**
   * Only the exact placement strings "before" and "after" give a position; any other value returns
   * null so the caller drops that entry. A missing chapter_target or placement key throws
   * JSONException to the caller.
   */
  private static AdPosition parseAdPosition(JSONObject adPlacementJSON) throws JSONException {
    String chapterTarget = adPlacementJSON.getString("chapter_target");
    String placementType = adPlacementJSON.getString("placement");
    boolean isBeforePlacement = "before".equals(placementType);
    boolean isAfterPlacement = "after".equals(placementType);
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

  /**
   * The result is nested as ad id, then book Guid, then positions, which is the reverse of the
   * input's nesting, so placementsForAds can look each ad up by its id. For example, {"b1":
   * {"ad_placements": [{"ad_id": "a", "placement": "before", ...}]}} yields {"a": {guid(b1):
   * [before]}}.
   */
  public static Map<String, Map<Guid, List<AdPosition>>> parseAdsAndPositions(JSONObject bookSpecificAdPlacementsJSON) {
    Map<String, Map<Guid, List<AdPosition>>> adsAndPositions = new HashMap<>();
    // Keys are book identifiers, which are parsed into URNs.
    Iterator<String> bookIdentifiers = bookSpecificAdPlacementsJSON.keys();
    while (bookIdentifiers.hasNext()) {
      String identifier = bookIdentifiers.next();
      Guid urn = Guid.newGuid(identifier);
      // Keys that Guid.newGuid turns into null are skipped silently, with nothing logged.
      if (urn == null) {
        continue;
      }
      try {
        JSONObject adPlacementContainerJSON = bookSpecificAdPlacementsJSON.getJSONObject(identifier);
        JSONArray adPlacementArrayJSON = adPlacementContainerJSON.getJSONArray("ad_placements");
        for (int i = 0; i < adPlacementArrayJSON.length(); ++i) {
          JSONObject adPlacementJSON = adPlacementArrayJSON.getJSONObject(i);
          String adIdentifier = adPlacementJSON.getString("ad_id");
          AdPosition adPosition = parseAdPosition(adPlacementJSON);
          if (adPosition == null) {
            continue;
          }
          // Inner maps and lists are created on first use, so the same ad id appearing in several
          // books or entries accumulates positions instead of overwriting them.
          Map<Guid, List<AdPosition>> adPositionsForURN = adsAndPositions.get(adIdentifier);
          if (adPositionsForURN == null) {
            adPositionsForURN = new HashMap<>();
            adsAndPositions.put(adIdentifier, adPositionsForURN);
          }
          List<AdPosition> adPositions = adPositionsForURN.get(urn);
          if (adPositions == null) {
            adPositions = new ArrayList<>();
            adPositionsForURN.put(urn, adPositions);
          }
          adPositions.add(adPosition);
        }
      } catch (JSONException e) {
        // A JSONException ends only the current book's entry; placements already added for that
        // book stay in the result.
        Log.error(e);
      }
    }
    return adsAndPositions;
  }

  /**
   * Builds the result keyed by book Guid. Ads that have no positions in adsAndPositions are
   * skipped, and positions whose ad id is absent from adJSON are dropped. The order of placements
   * within each book follows JSONObject key and HashMap iteration, so it is not fixed.
   */
  public static Map<Guid, List<AdPlacement>> placementsForAds(Map<String, Map<Guid, List<AdPosition>>> adsAndPositions, JSONObject adJSON) {
    Map<Guid, List<AdPlacement>> placementsForURN = new HashMap<>();
    Iterator<String> adIdentifiers = adJSON.keys();
    while (adIdentifiers.hasNext()) {
      String identifier = adIdentifiers.next();
      try {
        JSONObject adHash = adJSON.getJSONObject(identifier);
        // The URL is parsed before the position lookup, so a missing or malformed url logs an
        // error and skips that ad even when it has no positions.
        URL url = new URL(adHash.getString("url"));
        RichieAd richieAd = new RichieAd(identifier, url);
        Map<Guid, List<AdPosition>> allAdPositions = adsAndPositions.get(identifier);
        if (allAdPositions == null) {
          continue;
        }
        for (Guid urn : allAdPositions.keySet()) {
          for (AdPosition position : allAdPositions.get(urn)) {
            List<AdPlacement> placements = placementsForURN.get(urn);
            if (placements == null) {
              placements = new ArrayList<>();
              placementsForURN.put(urn, placements);
            }
            placements.add(new AdPlacement(richieAd, position));
          }
        }
      } catch (JSONException | MalformedURLException e) {
        Log.error(e);
      }
    }
    return placementsForURN;
  }
}
