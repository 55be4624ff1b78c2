/*
 * Runs the network requests behind the login screen: sign-in, forgot-password and registration.
 * Sign-in goes through the distribution content service with basic authorization. On a 200
 * response it stores either the bearer token and product access, or the credentials, in the
 * UserProfile before reporting SUCCESS. Forgot-password and registration POST a JSON body through
 * the download queue and parse the reply with Gson. Each request answers through its listener from
 * the download callback, and an unusable URL throws at once.
 */
package fi.selbenix.maggio.library.login.network;

import com.google.gson.GsonBuilder;

import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.networking.NetworkUtils;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.editions.internal.io.DistributionServiceHelper;
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider;
import fi.selbenix.editions.internal.provider.IDistributionServiceProvider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.model.AppInfoProvider;
import fi.selbenix.maggio.library.model.AppInfoProviderHolder;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginViewServiceHelper {
    /**
     * The key under which the sign-in JSON response carries the bearer token.
     */
    private static final String MAGGIO_BEARER_TOKEN_KEY = "maggio_bearer_token";
    private final IDistributionServiceProvider mDistributionServiceProvider;
    private final ProductAccessInformationProvider mProductAccessInformationProvider;
    private final IUrlDownloadQueue mUrlDownloadQueue;

    public interface AuthenticationListener {
        void onAuthenticationFinished(AuthenticationResult authenticationResult);
    }

    public interface ForgotPasswordListener {
        void onForgotPasswordFinished(ForgotPasswordResponse forgotPasswordResponse);
    }

    public interface RegistrationListener {
        void onRegistrationFinished(RegistrationResponse registrationResponse);
    }

    public LoginViewServiceHelper(IUrlDownloadQueue urlDownloadQueue, ProductAccessInformationProvider productAccessProvider, IDistributionServiceProvider distributionServiceProvider) {
        this.mUrlDownloadQueue = urlDownloadQueue;
        this.mProductAccessInformationProvider = productAccessProvider;
        this.mDistributionServiceProvider = distributionServiceProvider;
    }

    /**
     * The credentials are encoded as basic authorization for the request. They are also passed on
     * to the callback, so they can be stored when the response contains no token.
     */
    public void performAuthenticationRequest(final String username, final String password, final UserProfile userProfile, final AuthenticationListener listener) {
        this.mDistributionServiceProvider.newContentService().performAuthenticateRequestWithBasicAuthorization(NetworkUtils.encodeBasicAuthorization(username, password), new DistributionServiceHelper.DistributionServiceCallback() {
            @Override
            public void onRequestFinished(URLDownload download, boolean succeeded, Exception e) {
                onAuthenticationRequestFinished(download, succeeded, e, userProfile, username, password, listener, mProductAccessInformationProvider);
            }
        });
    }

    /**
     * Sends a POST whose UTF-8 JSON body Gson builds from a ForgotPasswordRequest. The listener is
     * attached before the download is queued. A path that does not form a URL throws
     * IllegalStateException, and the listener is never called in that case.
     */
    public void performForgotPasswordRequest(String forgotPasswordEmail, String forgotPasswordPath, final ForgotPasswordListener listener) {
        URL urlFromString = URLDownload.getUrlFromString(forgotPasswordPath);
        if (urlFromString != null) {
            URLDownload downloadToMemory = this.mUrlDownloadQueue.getUrlDownloadFactory().downloadToMemory(urlFromString);
            downloadToMemory.setRequestMethod(URLDownload.RequestMethod.POST);
            downloadToMemory.setContentType("application/json");
            downloadToMemory.setBytesToUpload(new GsonBuilder().create().toJson(new ForgotPasswordRequest(forgotPasswordEmail)).getBytes(Charset.forName("UTF-8")));
            downloadToMemory.setListener(new URLDownload.Listener() {
                @Override
                public void onCompletion(URLDownload download, boolean succeeded, Exception e) {
                    int httpStatusCode = download.getHttpStatusCode();
                    // Only 200, 201 and 206 count as success. Any other status, such as 204 or
                    // 400, or a failed download, hands the listener null.
                    if (succeeded && (httpStatusCode == 200 || httpStatusCode == 201 || httpStatusCode == 206)) {
                        listener.onForgotPasswordFinished(new GsonBuilder().create().fromJson(new String(download.getDownloadedBytes(), Charset.forName("UTF-8")), ForgotPasswordResponse.class));
                    } else {
                        listener.onForgotPasswordFinished(null);
                    }
                }
            });
            LibraryAnalytics.INSTANCE.write(Event.create("Forgot password request started"));
            this.mUrlDownloadQueue.queueDownload(downloadToMemory);
            return;
        }
        throw new IllegalStateException("Invalid URL.");
    }

    /**
     * Follows the same flow as the forgot-password request, with the same accepted status codes.
     * The difference is that the field map is written with org.json as a flat JSON object, so
     * {username=user1} is sent as {"username":"user1"}.
     */
    public void performRegisterUserRequest(HashMap<String, String> registrationFieldsData, String registrationPath, final RegistrationListener listener) {
        URL urlFromString = URLDownload.getUrlFromString(registrationPath);
        if (urlFromString != null) {
            URLDownload downloadToMemory = this.mUrlDownloadQueue.getUrlDownloadFactory().downloadToMemory(urlFromString);
            downloadToMemory.setRequestMethod(URLDownload.RequestMethod.POST);
            downloadToMemory.setContentType("application/json");
            downloadToMemory.setBytesToUpload(new JSONObject(registrationFieldsData).toString().getBytes(Charset.forName("UTF-8")));
            downloadToMemory.setListener(new URLDownload.Listener() {
                @Override
                public void onCompletion(URLDownload download, boolean succeeded, Exception e) {
                    int httpStatusCode = download.getHttpStatusCode();
                    if (succeeded && (httpStatusCode == 200 || httpStatusCode == 201 || httpStatusCode == 206)) {
                        listener.onRegistrationFinished(new GsonBuilder().create().fromJson(new String(download.getDownloadedBytes(), Charset.forName("UTF-8")), RegistrationResponse.class));
                    } else {
                        listener.onRegistrationFinished(null);
                    }
                }
            });
            LibraryAnalytics.INSTANCE.write(Event.create("Registration request started"));
            this.mUrlDownloadQueue.queueDownload(downloadToMemory);
            return;
        }
        throw new IllegalStateException("Invalid URL.");
    }

    /**
     * Returns null for text that does not parse as a JSON object, so callers must handle a null
     * result.
     */
    private static JSONObject getJSONResponse(String message) {
        try {
            return new JSONObject(message);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns null when the JSON is null or has no maggio_bearer_token entry.
     */
    private static String getAuthToken(JSONObject json) {
        if (json != null) {
            try {
                return json.getString(MAGGIO_BEARER_TOKEN_KEY);
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * A non-null errorType is reported as it is. Otherwise a 401 with a non-empty body becomes
     * UNAUTHORIZED, and anything else becomes ERROR, including a 401 with an empty body. Each
     * result carries the response body as UTF-8 text.
     */
    private static void postLoginError(URLDownload urlDownload, AuthenticationListener listener, int statusCode, AuthenticationResult.ResultType errorType) {
        if (errorType != null) {
            listener.onAuthenticationFinished(new AuthenticationResult(errorType, urlDownload.getResponseAsUTF8String(), urlDownload));
        } else if (urlDownload.getDownloadedBytes().length > 0 && statusCode == 401) {
            listener.onAuthenticationFinished(new AuthenticationResult(AuthenticationResult.ResultType.UNAUTHORIZED, urlDownload.getResponseAsUTF8String(), urlDownload));
        } else {
            listener.onAuthenticationFinished(new AuthenticationResult(AuthenticationResult.ResultType.ERROR, urlDownload.getResponseAsUTF8String(), urlDownload));
        }
    }

    private static void onAuthenticationRequestFinished(URLDownload urlDownload, boolean succeded, Throwable t, UserProfile userProfile, String username, String password, AuthenticationListener listener, ProductAccessInformationProvider productAccessProvider) {
        String productAccessInformation;
        int httpStatusCode = urlDownload.getHttpStatusCode();
        // A failed download or any status other than 200 is reported before any sign-in state is
        // touched.
        if (!succeded || httpStatusCode != 200) {
            postLoginError(urlDownload, listener, httpStatusCode, null);
            return;
        }
        // A body that is not JSON gives a null object, which in turn gives no token.
        JSONObject jsonResponse = getJSONResponse(new String(urlDownload.getDownloadedBytes(), Charset.forName("UTF-8")));
        String authToken = getAuthToken(jsonResponse);
        // These flags and the analytics event are set for every 200 response, including one that
        // later ends in the UNAUTHORIZED branch below.
        LibraryAnalytics.INSTANCE.setSignedIn(true);
        AppInfoProvider appInfoProvider = AppInfoProviderHolder.INSTANCE.getAppInfoProvider();
        if (appInfoProvider != null) {
            appInfoProvider.setSignedIn(true);
        }
        LibraryAnalytics.INSTANCE.write(Event.create("Sign in successful"));
        if (authToken != null) {
            // Wraps only the product_access array in a new object, so
            // {"product_access":[...],"x":1} is stored as {"product_access":[...]}. If the array
            // is missing, the access information is set to null, but the token is still stored.
            try {
                JSONArray jsonArray = jsonResponse.getJSONArray("product_access");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("product_access", jsonArray);
                productAccessInformation = jsonObject.toString();
            } catch (Exception e) {
                Log.warn("Couldn't get product access info: " + e);
                productAccessInformation = null;
            }
            userProfile.setTokenAuthorization(authToken);
            productAccessProvider.setProductAccessInformation(productAccessInformation);
        } else if (username != null && password != null) {
            // Without a bearer token the credentials are kept as basic authorization
            userProfile.setBasicAuthorization(NetworkUtils.encodeBasicAuthorization(username, password));
        } else {
            // Reached only when there is no token and the username or password is null.
            postLoginError(urlDownload, listener, httpStatusCode, AuthenticationResult.ResultType.UNAUTHORIZED);
            return;
        }
        // Both success paths store the username. On the token path the username can be null.
        userProfile.setUserName(username);
        // A SUCCESS result carries no response text, unlike the error results.
        listener.onAuthenticationFinished(new AuthenticationResult(AuthenticationResult.ResultType.SUCCESS, null, urlDownload));
    }
}
