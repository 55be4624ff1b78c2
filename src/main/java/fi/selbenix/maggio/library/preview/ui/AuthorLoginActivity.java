/*
 * Author login screen. performAuthenticationRequest encodes the credentials as Basic
 * authorization, shows progress and sends an authenticate request through
 * DistributionServiceHelper, with this activity as the callback. onRequestFinished then handles
 * the reply. With HTTP 200, "authenticated" true and at least one account, it stores the raw
 * response and the credentials in the user profile, opens AccountPickerActivity and finishes with
 * an OK result. Any other outcome shows an alert and keeps the screen open.
 */
package fi.selbenix.maggio.library.preview.ui;

import android.content.Intent;
import android.os.Bundle;

import com.foreignpolicy.android.R;

import fi.selbenix.common.Log;
import fi.selbenix.common.networking.NetworkUtils;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder;
import fi.selbenix.editions.internal.io.DistributionServiceHelper;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.preview.model.Account;

import java.nio.charset.Charset;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorLoginActivity extends LoginActivity implements DistributionServiceHelper.DistributionServiceCallback {
    /**
     * Set in performAuthenticationRequest, read and then cleared in onRequestFinished, so it holds
     * the credentials only while a request is pending.
     */
    private String mEncodedAuth;

    /**
     * Throws JSONException when the account list is empty, so the caller reports a response
     * without accounts like an unparsable one.
     */
    private Account getFirstAccount(JSONObject authResponseObject) throws JSONException {
        List<Account> accounts = Account.accountsFrom(authResponseObject, this);
        if (accounts.isEmpty()) {
            throw new JSONException("no accounts");
        }
        return accounts.get(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the up arrow when the activity has an action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    @Override
    public void onRequestFinished(URLDownload request, boolean success, Exception exception) {
        int statusCode = request.getHttpStatusCode();
        // A transport failure and any non-200 status both land here. Only 401 is reported as a
        // wrong password; everything else is reported as a connection error.
        if (!success || statusCode != 200) {
            showProgressView(false);
            if (statusCode == 401) {
                showExceptionAsAlert(mLocaleContext.getString(R.string.ui_error_incorrect_password), null);
            } else {
                showExceptionAsAlert(mLocaleContext.getString(R.string.ui_error_connection_error), null);
            }
        } else {
            // The body is decoded as UTF-8 before JSON parsing.
            String responseString = new String(request.getDownloadedBytes(), Charset.forName("UTF-8"));
            try {
                JSONObject response = new JSONObject(responseString);
                // A missing "authenticated" key throws and is reported as a connection error.
                if (response.getBoolean("authenticated")) {
                    // Get the first found account
                    getFirstAccount(response);
                    // Nothing is stored unless getFirstAccount succeeded, so the picker never
                    // reads a response that has no accounts.
                    mUserProfile.setString("preview.authResponse", responseString);

                    // save auth for basic auth requests
                    mUserProfile.setBasicAuthorization(mEncodedAuth);

                    showProgressView(false);
                    // The author picks the account the app runs as from the accounts just stored.
                    startActivity(new Intent(this, AccountPickerActivity.class));
                    finishWithOkResult();
                } else {
                    showProgressView(false);
                    showExceptionAsAlert(mLocaleContext.getString(R.string.ui_error_incorrect_password), null);
                }
            } catch (JSONException e) {
                Log.error("parsing response to json failed", e);
                showProgressView(false);
                String errorMessage = mLocaleContext.getString(R.string.ui_error_connection_error);
                // The parser's message is appended when present, for example "…: no accounts".
                if (e.getLocalizedMessage() != null) {
                    errorMessage = errorMessage + ": " + e.getLocalizedMessage();
                }
                showExceptionAsAlert(errorMessage, null);
            }
        }
        // Runs on every outcome, so the credentials never outlive the request they were made for.
        mEncodedAuth = null;
    }

    @Override
    public void performAuthenticationRequest(String user, String pass) {
        // Kept for saving on success. The request itself encodes the same credentials separately.
        mEncodedAuth = NetworkUtils.encodeBasicAuthorization(user, pass);
        showProgressView(true);

        // Perform authentication request
        DistributionServiceHelper serviceHelper = new DistributionServiceHelper(getString(R.string.m_preview_author_endpoint),
                AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(),
                getString(R.string.m_preview_appconfig_endpoint_template), "") ;
        serviceHelper.performAuthenticateRequestWithBasicAuthorization(NetworkUtils.encodeBasicAuthorization(user, pass), this);
    }
}
