/*
 * Answers ad placement requests for guids with two JSON POSTs to the ad service, batching requests
 * made close together. adPlacements() queues a request and posts a task that sends all queued
 * guids at once; the response's "data" object is parsed into ad positions per ad identifier, and
 * the ads found are sent with the app identifier to the ad info URL. That second response is
 * turned into placements per guid, and each request's Completion gets its list or the failure.
 * JSON parsing runs on the background executor and its results come back through the main thread
 * executor.
 */
package fi.selbenix.booklibraryui.books;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Guid;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdPlacementsDownloader implements AdPlacementProvider {

    /**
     * One caller's ask: the guid whose placements are wanted and the callback that receives them.
     */
    public static class Request {
        @NonNull public final Guid guid;
        @NonNull public final Completion completion;

        public Request(@NonNull Guid guid, @NonNull Completion completion) {
            this.guid = guid;
            this.completion = completion;
        }
    }

    @NonNull private final Executor mBackgroundExecutor;
    @NonNull private final Executor mMainThreadExecutor;
    @NonNull private final IUrlDownloadQueue mDownloadQueue;
    @NonNull private final String mAppIdentifier;
    /** Where the ad positions and the ad infos are asked for: settings that point at the ad service. */
    @NonNull private final String mAdPlacementsUrl;
    @NonNull private final String mAdInfoUrl;

    /**
     * Requests gathered since the last batch was sent; null when no batch is waiting.
     */
    private List<Request> mPendingRequests;

    public AdPlacementsDownloader(@NonNull Executor mainThreadExecutor, @NonNull Executor backgroundExecutor, @NonNull IUrlDownloadQueue downloadQueue, @NonNull String appIdentifier, @NonNull String adPlacementsUrl, @NonNull String adInfoUrl) {
        mMainThreadExecutor = mainThreadExecutor;
        mBackgroundExecutor = backgroundExecutor;
        mDownloadQueue      = downloadQueue;
        mAppIdentifier      = appIdentifier;
        mAdPlacementsUrl    = adPlacementsUrl;
        mAdInfoUrl          = adInfoUrl;
    }

    /**
     * The data structure for POST body of a request will be:
     * {
     *     ads: [
     *         identifier1,
     *         identifier2,
     *         ...
     *         identifierN
     *     ]
     *     app_identifier: appIdentifier
     * }
     */
    private static byte[] adInfoBodyDataForAds(@NonNull Collection<String> identifiers, @NonNull String appIdentifier) {
        // Identifiers a and b with app x give an "ads" array of a and b plus "app_identifier" x,
        // encoded with the platform default charset; a JSON error gives null, which the caller
        // reports as a failure.
        try {
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();
            for (String ad: identifiers) {
                array.put(ad);
            }
            json.put("ads", array);
            json.put("app_identifier", appIdentifier);
            return json.toString().getBytes();
        } catch (JSONException e) {
            Log.error(e);
        }
        return null;
    }

    /**
     * The data structure for POST body of a request will be:
     * {
     *     guids: [
     *         guid1,
     *         guid2,
     *         ...
     *         guidN
     *     ]
     * }
     */
    @Nullable
    private static byte[] adPositionDataFromRequests(@NonNull List<Request> requests) {
        // Each request adds its own entry, so two requests for one guid send that guid twice.
        JSONArray guidArray = new JSONArray();
        for (Request request : requests) {
            guidArray.put(request.guid.toString());
        }

        JSONObject json = new JSONObject();
        try {
            json.put("guids", guidArray);
        } catch (JSONException e) {
            Log.error(e);
            return null;
        }

        return json.toString().getBytes();
    }

    /**
     * Shared setup for the two JSON POST downloads: the ad positions for the
     * requested guids, and the ad info for the ads found in those positions.
     */
    private URLDownload createDownload(@NonNull byte[] data, @NonNull URL url) {
        // The response is kept in memory; the listeners read it back as a UTF-8 string and check
        // the HTTP status.
        URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        download.setBytesToUpload(data);
        download.setRequestMethod(URLDownload.RequestMethod.POST);
        download.setRequestHeader("Content-Type", "application/json");
        return download;
    }

    /**
     * A guid missing from the result gets an empty list, so a Completion sees null only on
     * failure.
     */
    private static void onDidSucceedRequests(@NonNull List<Request> requests, @NonNull Map<Guid, List<AdPlacement>> placements) {
        for (Request request : requests) {
            List<AdPlacement> result = placements.get(request.guid);
            request.completion.onCompletion(result != null ? result : new ArrayList<>(), null);
        }
    }

    /**
     * Every request in the batch fails together with the same exception, which may be null when
     * the download gave none.
     */
    private static void onFailure(@NonNull List<Request> requests, @Nullable Exception exception) {
        for (Request request : requests) {
            request.completion.onCompletion(null, exception);
        }
    }

    /**
     * This method is called once the ad positions for the requested guids have been fetched.
     */
    private void onDidFetchAdPositions(@NonNull Map<String, Map<Guid, List<AdPosition>>> ads, @NonNull List<Request> requests) {
        // No ads in any position means no second request is needed, and each request gets an empty
        // list.
        if (ads.size() == 0) {
            onDidSucceedRequests(requests, new HashMap<>());
            return;
        }

        URL url = null;
        // Only the ad identifiers are sent; the nested maps stay here and are combined with the ad
        // info response to build placements per guid.
        byte[] body = adInfoBodyDataForAds(ads.keySet(), mAppIdentifier);
        try {
            url = new URL(mAdInfoUrl);
        } catch (MalformedURLException e) {
            Log.error(e);
        }

        if (body != null && url != null) {
            URLDownload download = createDownload(body, url);
            download.setListener(new URLDownload.Listener() {
                @Override
                public void onCompletion(@NonNull URLDownload url, boolean success, @Nullable Exception exception) {
                    String responseString = url.getResponseAsUTF8String();
                    int responseCode = url.getHttpStatusCode();
                    // Only a non-empty body with status 200 or 206 counts as success; anything
                    // else fails the batch with the download's exception.
                    if ((responseString.length() > 0) && (responseCode == 200 || responseCode == 206)) {
                        onDidSucceedWithAdInfoData(responseString, ads, requests);
                    } else {
                        onFailure(requests, exception);
                    }
                }
            });
            mDownloadQueue.queueDownload(download);
        } else {
            onFailure(requests, new Exception("Could not generate body or URL."));
        }
    }

    private void onDidSucceedWithAdInfoData(@NonNull String data, @NonNull Map<String, Map<Guid, List<AdPosition>>> originalAds, @NonNull List<Request> requests) {
        // Parsing runs off the main thread; both a result and a parse failure are then reported
        // through the main thread executor.
        mBackgroundExecutor.execute(() -> {
            Map<Guid, List<AdPlacement>> placements;
            try {
                JSONObject adData = new JSONObject(data);
                placements = AdPlacementsParser.placementsForAds(originalAds, adData.getJSONObject("ads"));
            } catch (JSONException ignored) {
                placements = null;
            }

            final Map<Guid, List<AdPlacement>> resultPlacements = placements;
            mMainThreadExecutor.execute(() -> {
                if (resultPlacements != null) {
                    AdPlacementsDownloader.onDidSucceedRequests(requests, resultPlacements);
                } else {
                    AdPlacementsDownloader.onFailure(requests, new Exception("Could not parse placements."));
                }
            });
        });
    }

    /**
     * This method is called once the first data fetch from the server is done.
     */
    private void onSuccess(@NonNull String stringResult, @NonNull List<Request> requests) {
        // The positions JSON is parsed in the background, and its result or error is handed back
        // to the main thread for the ad info step.
        mBackgroundExecutor.execute(() -> {

            Map<String, Map<Guid, List<AdPosition>>> ads = null;
            JSONException error = null;

            try {
                JSONObject json = new JSONObject(stringResult);
                ads = AdPlacementsParser.parseAdsAndPositions(json.getJSONObject("data"));
            } catch (JSONException e) {
                Log.error(e);
                error = e;
            }

            final JSONException finalError = error;
            final Map<String, Map<Guid, List<AdPosition>>> finalAds = ads;
            mMainThreadExecutor.execute(() -> {
                if (finalAds != null) {
                    onDidFetchAdPositions(finalAds, requests);
                } else {
                    onFailure(requests, finalError);
                }
            });
        });
    }

    private void startFetchingRequests(@NonNull List<Request> requests) {
        URL url = null;
        byte[] body = adPositionDataFromRequests(requests);
        try {
            url = new URL(mAdPlacementsUrl);
        } catch (MalformedURLException e) {
            Log.error(e);
        }

        if (body != null && url != null) {
            URLDownload download = createDownload(body, url);
            download.setListener(new URLDownload.Listener() {
                @Override
                public void onCompletion(@NonNull URLDownload url, boolean success, @Nullable Exception exception) {
                    String responseString = url.getResponseAsUTF8String();
                    int responseCode = url.getHttpStatusCode();
                    if ((responseString.length() > 0) && (responseCode == 200 || responseCode == 206)) {
                        onSuccess(responseString, requests);
                    } else if ((responseString.length() > 0) && (exception == null)) {
                        try {
                            JSONObject errorObject = new JSONObject(responseString);
                            String errorJsonString = errorObject.toString();
                            Exception jsonResponseException = new Exception(errorJsonString);
                            onFailure(requests, jsonResponseException);
                        } catch (JSONException e) {
                            onFailure(requests, e);
                        }
                    } else {
                        onFailure(requests, exception);
                    }
                }
            });
            mDownloadQueue.queueDownload(download);
        } else {
            // This failure is reported at once on the caller's thread, without going through
            // either executor.
            onFailure(requests, new IllegalStateException("Invalid body or URL."));
        }
    }

    @Override
    public void adPlacements(@NonNull Guid guid, @NonNull Completion completion) {
        // The list is created when the first request of a new batch arrives.
        if (mPendingRequests == null) {
            mPendingRequests = new ArrayList<>();
        }
        Request request = new Request(guid, completion);
        mPendingRequests.add(request);

        // Batch all requests queued before the main thread gets to run this.
        mMainThreadExecutor.execute(() -> {
            // Each call posts its own task, but the first to run takes and clears the list, so
            // later tasks find null and do nothing; e.g. three quick calls give one POST carrying
            // three guids.
            if (mPendingRequests != null) {
                List<Request> requestsLocalVar = mPendingRequests;
                mPendingRequests = null;
                startFetchingRequests(requestsLocalVar);
            }
        });
    }

}
