/*
 * Shows a configurable sign-in, registration and forgot-password form, sends it through
 * LoginViewServiceHelper, and finishes with RESULT_OK once the user is authenticated. The form
 * comes from the user profile's LoginViewConfiguration. mCurrentLoginViewItem chooses which item's
 * fields fill six fixed text inputs and which buttons go on top, and every other item becomes a
 * bottom button; configureViews rebuilds all of this after each switch. Submissions are validated
 * and sent by the helper, and the results come back through the listener callbacks, while
 * showProgressView swaps between the form and a progress indicator. A successful sign-in outside
 * preview, or credentials arriving through a VIEW intent or a web view result, starts an
 * entitlement refresh whose provider callbacks either finish the activity or show an error.
 */
package fi.selbenix.maggio.library.login.ui;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.Log;
import fi.selbenix.common.networking.NetworkUtils;
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProvider;
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder;
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider;
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder;
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider;
import fi.selbenix.editions.internal.provider.DistributionServiceProvider;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.login.model.LoginViewItem;
import fi.selbenix.maggio.library.login.model.LoginViewItemButton;
import fi.selbenix.maggio.library.login.model.LoginViewItemField;
import fi.selbenix.maggio.library.login.network.AuthenticationResult;
import fi.selbenix.maggio.library.login.network.ForgotPasswordResponse;
import fi.selbenix.maggio.library.login.network.LoginViewServiceHelper;
import fi.selbenix.maggio.library.login.network.RegistrationResponse;
import fi.selbenix.maggio.library.ui.OrientationControlActivity;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import fi.selbenix.maggio.library.util.UiStringHelper;
import fi.selbenix.maggio.library.util.UiStringMapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for authentication, forgot-password and registration results and for
 * access-information updates; each callback either finishes the activity or hides the progress
 * view and shows an alert.
 */
public class LoginActivity extends OrientationControlActivity implements LoginViewServiceHelper.AuthenticationListener, LoginViewServiceHelper.ForgotPasswordListener, LoginViewServiceHelper.RegistrationListener, IssueAccessInformationProvider.Listener {

    /**
     * DONE and NEXT are custom IME action ids: setActionLabelForField registers them and
     * getListenerForTextField compares against them, so both places must use these same constants.
     */
    private static final int DONE = 3473873;
    private static final int NEXT = 2524276;
    public static final int REQUEST_SIGN_IN = 1;
    private LinearLayout mBottomButtonView;
    private LoginViewItem mCurrentLoginViewItem;
    private TextView mGenericInformation;
    private View mGenericInformationContainer;
    private TextView mGenericInformationTitle;
    private View mLoginFormView;
    private LoginViewConfiguration mLoginViewConfiguration;
    private LoginViewServiceHelper mLoginViewServiceHelper;
    private TextView mProgressTextView;
    private View mProgressView;
    /**
     * Input i always shows fields[i] of the current item, and validateFields, getFieldValues and
     * getStringFromFieldType depend on that same index mapping; items with more than six fields
     * hit their "Invalid field configuration." branch.
     */
    private AppCompatEditText[] mTextFields;
    private TextView mTitleTextView;
    private LinearLayout mTopButtonView;
    public UserProfile mUserProfile;
    public final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    private final UiStringMapper mUiStringMapper = UiStringMapper.INSTANCE;
    /**
     * Obtained once when the activity is constructed and may be null, so every use checks it
     * first.
     */
    private DistEntitlementsProvider mDistEntitlementsProvider = DistEntitlementsProviderHolder.INSTANCE.getDistEntitlementsProvider();

    /**
     * Reaches this activity only after refreshEntitlements has registered it; a completed update
     * counts as a successful sign-in.
     */
    @Override
    public void issueAccessInformationProviderDidUpdateAccessInformation(IssueAccessInformationProvider provider) {
        onSyncCompleted(true);
    }

    @Override
    public void issueAccessInformationUpdateDidFailWithError(IssueAccessInformationProvider provider, java.lang.Exception error) {
        onSyncCompleted(false);
    }

    /**
     * Only the result code is checked, not the request code; the returned intent is handed to
     * checkLoginFromExternalURL, which acts on it only if its action is ACTION_VIEW.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == WebViewActivity.RESULT_LOGIN && data != null) {
            checkLoginFromExternalURL(data);
        }
    }

    @Override
    public void onAuthenticationFinished(AuthenticationResult result) {
        // On success, preview deployments finish at once; otherwise the entitlement refresh keeps
        // the progress view up and onSyncCompleted decides the outcome.
        if (result.resultType == AuthenticationResult.ResultType.SUCCESS) {
            boolean isPreview = LibraryDeployment.isPreview();
            if (isPreview) {
                showProgressView(false);
                finishWithOkResult();
            } else {
                refreshEntitlements();
            }
        } else {
            showProgressView(false);
            // Message priority: a recognised code in the error JSON wins, then UNAUTHORIZED maps
            // to the incorrect-password text, and any other failure maps to the connection error.
            // For example, errorJson {"error":"E_INVALID_CREDENTIALS"} gives the
            // incorrect-password text whatever the result type.
            String errorMessage = getErrorMessageFromJson(result.errorJson);
            if (errorMessage == null) {
                if (result.resultType == AuthenticationResult.ResultType.UNAUTHORIZED) {
                    errorMessage = mLocaleContext.getString(com.foreignpolicy.android.R.string.ui_error_incorrect_password);
                } else {
                    errorMessage = mLocaleContext.getString(com.foreignpolicy.android.R.string.ui_error_connection_error);
                }
            }
            showExceptionAsAlert(errorMessage, null);
        }
    }

    @Override
    public void onBackPressed() {
        // Reports a cancel to the caller before the default back handling finishes the activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        if (!LibraryDeployment.isPreview()) {
            ActivityRestorationKt.startLaunchActivityIfNeeded(this, savedInstanceState);
        }
        super.onCreate(savedInstanceState);

        setTitle(mLocaleContext.getString(com.foreignpolicy.android.R.string.ui_title_activity_login));
        setContentView(com.foreignpolicy.android.R.layout.m_activity_login);
        // The profile must exist before setupActionBar, which reads its UI colours, and before
        // checkLoginFromExternalURL, which stores credentials in it.
        mUserProfile = UserProfile.newInstance(this);
        setupActionBar();

        mLoginViewServiceHelper = new LoginViewServiceHelper(AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(), ProductAccessInformationProvider.INSTANCE, DistributionServiceProvider.INSTANCE);

        // Order matters: position i is bound to fields[i] of the current item, so the first two
        // inputs hold whichever fields the configuration lists first, not necessarily email and
        // password.
        mTextFields = new androidx.appcompat.widget.AppCompatEditText[] {
                findViewById(com.foreignpolicy.android.R.id.m_email),
                findViewById(com.foreignpolicy.android.R.id.m_password),
                findViewById(com.foreignpolicy.android.R.id.m_field3),
                findViewById(com.foreignpolicy.android.R.id.m_field4),
                findViewById(com.foreignpolicy.android.R.id.m_field5),
                findViewById(com.foreignpolicy.android.R.id.m_field6)
        };
        mLoginFormView = findViewById(com.foreignpolicy.android.R.id.m_login_form);
        mProgressView = findViewById(com.foreignpolicy.android.R.id.m_login_progress);
        mProgressTextView = findViewById(com.foreignpolicy.android.R.id.m_login_progress_text);
        mTitleTextView = findViewById(com.foreignpolicy.android.R.id.m_title);
        mTopButtonView = findViewById(com.foreignpolicy.android.R.id.m_top_buttons);
        mBottomButtonView = findViewById(com.foreignpolicy.android.R.id.m_bottom_buttons);
        mGenericInformationContainer = findViewById(com.foreignpolicy.android.R.id.m_generic_information_container);
        mGenericInformationTitle = findViewById(com.foreignpolicy.android.R.id.m_generic_information_title);
        mGenericInformation = findViewById(com.foreignpolicy.android.R.id.m_generic_information);

        // A null configuration leaves mCurrentLoginViewItem null, and configureViews then adds no
        // fields or buttons.
        mLoginViewConfiguration = mUserProfile.getLoginViewConfiguration(mLocaleContext);
        if (mLoginViewConfiguration != null) {
            mCurrentLoginViewItem = mLoginViewConfiguration.getItem(LoginViewItem.Type.SIGN_IN);
        }
        // Applies credentials carried by the launch intent; the views are still configured
        // afterwards, so the form exists behind the progress view if the refresh fails.
        checkLoginFromExternalURL(getIntent());

        configureViews();
    }

    @Override
    public void onDestroy() {
        // Unregisters the listener added by refreshEntitlements so that later provider updates no
        // longer call into a destroyed activity.
        if (mDistEntitlementsProvider != null) {
            mDistEntitlementsProvider.removeAccessInformationUpdatesListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onForgotPasswordFinished(ForgotPasswordResponse response) {
        showProgressView(false);
        // A null response is treated as a network failure; a success shows a confirmation, and a
        // failure shows the server's error text as the alert title.
        if (response == null) {
            String errorMessage = mLocaleContext.getString(com.foreignpolicy.android.R.string.ui_network_error);
            showExceptionAsAlert(errorMessage, null);
        } else if (response.isSuccess()) {
            String emailSentMessage = mLocaleContext.getString(com.foreignpolicy.android.R.string.ui_forgot_email_success);
            showExceptionAsAlert(emailSentMessage, null);
        } else {
            showExceptionAsAlert(response.getError(), null);
        }
    }

    @Override
    public void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        // A VIEW intent delivered while the activity is open is applied the same way as one
        // received at creation.
        checkLoginFromExternalURL(intent);
    }

    @Override
    public void onRegistrationFinished(RegistrationResponse response) {
        showProgressView(false);
        if (response == null) {
            String errorMessage = mLocaleContext.getString(com.foreignpolicy.android.R.string.ui_network_error);
            showExceptionAsAlert(errorMessage, null);
        } else if (response.isSuccess()) {
            // Registration success stores basic authorization built from the returned username and
            // password and finishes at once, without the entitlement refresh that sign-in does.
            String basicCredential = NetworkUtils.encodeBasicAuthorization(response.getUsername(), response.getPassword());
            mUserProfile.setBasicAuthorization(basicCredential);
            finishWithOkResult();
        } else {
            showExceptionAsAlert(response.getError(), null);
        }
    }

    public void performAuthenticationRequest(String username, String password) {
        // The progress view stays up until onAuthenticationFinished delivers the result.
        showProgressView(true);
        mLoginViewServiceHelper.performAuthenticationRequest(username, password, mUserProfile, this);
    }

    public void showExceptionAsAlert(String message, java.lang.Exception ex) {
        // message becomes the dialog title, and the body is set only when ex and its localized
        // message are both non-null, as "<error code label>: <details>". Every call in this class
        // passes null for ex, so those alerts show only a title and the neutral button.
        String detailedMessage = null;
        if (ex != null) {
            String localizedDetails = ex.getLocalizedMessage();
            if (localizedDetails != null) {
                detailedMessage = mLocaleContext.getString(com.foreignpolicy.android.R.string.ui_error_code) + ": " + localizedDetails;
            }
        }

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(message);
        builder.setMessage(detailedMessage);
        builder.setCancelable(true);
        String neutralButtonText = mLocaleContext.getString(com.foreignpolicy.android.R.string.ui_neutral_button_title);
        builder.setNeutralButton(neutralButtonText, null);

        // Any exception thrown while creating or showing the dialog is logged instead of
        // propagating to the caller.
        try {
            androidx.appcompat.app.AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public void showProgressView(final boolean visible) {
        // Visibility is switched at once, alpha is animated over the platform's short animation
        // time, and each end listener applies the final visibility again.
        int duration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        mLoginFormView.setVisibility(visible ? View.GONE : View.VISIBLE);
        mLoginFormView.animate().setDuration(duration).alpha(visible ? 0 : 1).setListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                mLoginFormView.setVisibility(visible ? View.GONE : View.VISIBLE);
            }
        });

        mProgressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            // Clears earlier text; refreshEntitlements sets its sync message after calling this
            // method, so that order must be kept.
            mProgressTextView.setText("");
        }
        mProgressView.animate().setDuration(duration).alpha(visible ? 1 : 0).setListener(new android.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                mProgressView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void attemptForgotPassword() {
        boolean valid = validateFields(mCurrentLoginViewItem);
        if (valid == false) {
            return;
        }

        // May be null when the item has no field named "email"; the trimmed value and the item's
        // URL go to the helper.
        String userEmail = getStringFromFieldType("email", mCurrentLoginViewItem);
        String trimmedEmail = userEmail;
        if (userEmail != null) {
            trimmedEmail = userEmail.trim();
        }

        Assertions.assertTrue(mCurrentLoginViewItem != null);
        performForgotPassword(trimmedEmail, mCurrentLoginViewItem.url);
    }

    private void attemptLogin() {
        boolean valid = validateFields(mCurrentLoginViewItem);
        if (valid == false) {
            return;
        }

        String username = getStringFromFieldType("username", mCurrentLoginViewItem);
        String email = getStringFromFieldType("email", mCurrentLoginViewItem);
        String password = getStringFromFieldType("password", mCurrentLoginViewItem);

        if (username == null) {
            username = email;
        }
        if (username != null) {
            username = username.trim();
        }

        performLogin(username, password);
    }

    /**
     * Types other than these three, such as browser items, do nothing here.
     */
    private void attemptPrimaryAction(LoginViewItem.Type type) {
        if (type == LoginViewItem.Type.REGISTER) {
            attemptRegister();
        } else if (type == LoginViewItem.Type.FORGOT_PASSWORD) {
            attemptForgotPassword();
        } else if (type == LoginViewItem.Type.SIGN_IN) {
            attemptLogin();
        }
    }

    private void attemptRegister() {
        boolean valid = validateFields(mCurrentLoginViewItem);
        if (valid == false) {
            return;
        }

        Assertions.assertTrue(mCurrentLoginViewItem != null);
        // Sends every field value keyed by field name to the item's URL; getFieldValues returns
        // null when the item lists more fields than there are inputs.
        performRegister(getFieldValues(mCurrentLoginViewItem), mCurrentLoginViewItem.url);
    }

    /**
     * Only VIEW intents with data are handled. A "token" parameter takes precedence: its optional
     * "displayname" is stored as the user name and the token as the authorization. Otherwise
     * "username" and "password" must both be present to build basic authorization. For example,
     * ?token=t1&username=u&password=p uses t1 and ignores u and p. Either path starts
     * refreshEntitlements.
     */
    private void checkLoginFromExternalURL(android.content.Intent intent) {
        String action = intent.getAction();
        boolean isViewAction = android.content.Intent.ACTION_VIEW.equals(action);
        if (isViewAction) {
            android.net.Uri data = intent.getData();
            if (data == null) {
                return;
            }

            String token = data.getQueryParameter("token");
            if (token != null) {
                String username = data.getQueryParameter("displayname");
                if (username != null) {
                    mUserProfile.setUserName(username);
                }

                mUserProfile.setTokenAuthorization(token);
                refreshEntitlements();
            } else {
                String username = data.getQueryParameter("username");
                String password = data.getQueryParameter("password");
                if (username != null && password != null) {
                    String basicAuth = NetworkUtils.encodeBasicAuthorization(username, password);
                    mUserProfile.setBasicAuthorization(basicAuth);
                    refreshEntitlements();
                }
            }
        }
    }

    private void configureBottomButtons(java.util.ArrayList<LoginViewItem> items) {
        // Removes the previous buttons first, because this runs again on every form switch.
        mBottomButtonView.removeAllViews();

        for (LoginViewItem item : items) {
            Button button;
            // INVALID items are logged and produce no view.
            if (item.getType() == LoginViewItem.Type.INVALID) {
                Log.warn("Login button type not supported");
            } else {
                if (item.getType() == LoginViewItem.Type.IN_APP_BROWSER) {
                    // In-app browser items open WebViewActivity, external ones open the URL, and
                    // all other types switch the form to that item.
                    button = getButton(item.title, view -> openWebViewActivity(item.url, item.title));
                } else if (item.getType() == LoginViewItem.Type.EXTERNAL_BROWSER) {
                    button = getButton(item.title, view -> openExternalBrowser(item, view));
                } else {
                    String buttonTitle;
                    // -1 means the item has no string resource, so its configured title is used as
                    // is.
                    if (item.getResourceId() == -1) {
                        buttonTitle = item.title;
                    } else {
                        buttonTitle = mLocaleContext.getString(item.getResourceId());
                    }

                    button = getButton(buttonTitle, getListenerForTypeButton(item.getType()));
                }

                // A description label goes directly above its button.
                String description = item.description;
                if (description != null) {
                    TextView descriptionLabel = getDescriptionLabel(description, false);
                    mBottomButtonView.addView(descriptionLabel);
                }

                mBottomButtonView.addView(button);
            }
        }

        if (items.size() == 0) {
            mBottomButtonView.setVisibility(View.GONE);
        } else {
            mBottomButtonView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every input is reset (error cleared, text emptied, hidden) before the first fields.length
     * inputs are shown again, so switching forms never carries over earlier values. For example,
     * with 2 fields, inputs 0 and 1 are shown, input 1 is last and gets Done, and inputs 2 to 5
     * stay hidden. A null input ends the method early, which also skips the separator update.
     */
    private void configureFields(LoginViewItemField[] fields) {
        for (int i = 0; i < mTextFields.length; ++i) {
            androidx.appcompat.widget.AppCompatEditText field = mTextFields[i];
            if (field == null) {
                return;
            }

            field.setError(null);
            field.setVisibility(View.GONE);
            field.setText("");
            if (i < fields.length) {
                LoginViewItemField fieldItem = fields[i];
                // isLast decides the IME label and whether the editor action submits; i + 1 is the
                // input that receives focus on Next.
                boolean isLast = i + 1 >= fields.length;
                field.setOnEditorActionListener(getListenerForTextField(isLast, i + 1, mCurrentLoginViewItem));
                field.setHint(mUiStringMapper.getResourceString(fieldItem.label));
                field.setVisibility(View.VISIBLE);

                // Grey tint when unfocused, accent colour when focused
                ColorStateList colorStateList = new ColorStateList(new int[][] {
                        new int[] { -android.R.attr.state_focused },
                        new int[] { android.R.attr.state_focused }
                }, new int[] {
                        android.graphics.Color.GRAY,
                        mUserProfile.getUIConfiguration().getColorsConfiguration().getColorAccent().colorForCurrentTheme(this)
                });
                field.setSupportBackgroundTintList(colorStateList);

                setInputTypeForField(field, fieldItem);
                setActionLabelForField(field, isLast);
            }
        }

        android.view.View separatorView = findViewById(com.foreignpolicy.android.R.id.m_login_buttons_padding_view);
        // The separator above the buttons appears only when the form has at least one field.
        if (fields.length > 0) {
            separatorView.setVisibility(View.VISIBLE);
        } else {
            separatorView.setVisibility(View.GONE);
        }
    }

    private void configureGenericInformation(String title, String information) {
        mGenericInformationContainer.setVisibility(View.VISIBLE);
        // The title view is only ever made visible here; when title is null it keeps whatever
        // state the layout gave it.
        if (title != null) {
            mGenericInformationTitle.setVisibility(View.VISIBLE);
            mGenericInformationTitle.setText(title);
        }
        mGenericInformation.setText(information);
    }

    /**
     * A button whose type equals the current form's type becomes the primary submit button and is
     * added after all switch buttons; if several match, only the last one is added. A label the
     * mapper cannot resolve is shown raw.
     */
    private void configureTopButtons(LoginViewItemButton[] buttons, LoginViewItem.Type currentType) {
        mTopButtonView.removeAllViews();
        Button primaryButton = null;
        for (LoginViewItemButton buttonItem : buttons) {
            String label = mUiStringMapper.getResourceString(buttonItem.label);
            if (label == null) {
                label = buttonItem.label;
            }

            if (buttonItem.getType() == currentType) {
                primaryButton = getButton(label, getListenerForActionButton(buttonItem.getType()));
            } else {
                Button actionButton = getButton(label, getListenerForTypeButton(buttonItem.getType()));
                mTopButtonView.addView(actionButton);
            }
        }

        if (primaryButton != null) {
            mTopButtonView.addView(primaryButton);
        }
    }

    /**
     * Runs at creation and after every switchLoginItem, rebuilding the whole screen from
     * mCurrentLoginViewItem and mLoginViewConfiguration.
     */
    private void configureViews() {
        String signInFormTitle = UiStringHelper.getSignInFormTitle(mUiStringMapper, mUserProfile, mCurrentLoginViewItem);
        setTextForTextView(signInFormTitle, mTitleTextView);

        LoginViewItem item = mCurrentLoginViewItem;
        if (item != null) {
            configureFields(item.fields);
            configureTopButtons(item.buttons, item.getType());
        }

        if (mLoginViewConfiguration != null) {
            String info = mLoginViewConfiguration.genericInformation;
            // Null or empty information leaves the container untouched.
            if (info != null && info.length() > 0) {
                configureGenericInformation(mLoginViewConfiguration.genericInformationTitle, info);
            }

            // The bottom bar lists every configured item except the one now shown as the form.
            java.util.ArrayList<LoginViewItem> otherItems = getOtherItems(mLoginViewConfiguration.items, mCurrentLoginViewItem);
            configureBottomButtons(otherItems);
        }
    }

    private Button getButton(String title, View.OnClickListener listener) {
        return getButton(title, listener, false, 0, 0);
    }

    /**
     * The Maggio_Button theme wrapper styles the button; the filled path applies explicit colours,
     * and the other path applies the normal style. Layout weight 1 with the same margin dimension
     * on the left, right and bottom, and none on top.
     */
    private Button getButton(String title, View.OnClickListener listener, boolean filled, int backgroundColor, int textColor) {
        Button button = new android.widget.Button(new androidx.appcompat.view.ContextThemeWrapper(this, com.foreignpolicy.android.R.style.Maggio_Button));

        ColorConfiguration colors = mUserProfile.getUIConfiguration().getColorsConfiguration();
        UiConfiguration ui = mUserProfile.getUIConfiguration();
        if (filled) {
            colors.setButtonStyle(button, ui.getButtonStyle(false), backgroundColor, textColor);
        } else {
            colors.setButtonStyleNormal(button, ui.getButtonStyle(false));
        }

        android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        int dimen = com.foreignpolicy.android.R.dimen.m_button_horizontal_margin;

        layoutParams.setMargins((int)getResources().getDimension(dimen), 0, (int)getResources().getDimension(dimen), (int)getResources().getDimension(dimen));
        button.setLayoutParams(layoutParams);

        button.setText(title);
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Bold gives 16sp bold text and otherwise 14sp normal text; the margins match the buttons so
     * the label lines up above them.
     */
    private TextView getDescriptionLabel(String text, boolean bold) {
        TextView label = new android.widget.TextView(this);
        label.setText(text);
        label.setTypeface(android.graphics.Typeface.SANS_SERIF, bold ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, bold ? 16.0f : 14.0f);

        label.setGravity(android.view.Gravity.CENTER_HORIZONTAL);

        android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int dimen = com.foreignpolicy.android.R.dimen.m_button_horizontal_margin;

        layoutParams.setMargins((int)getResources().getDimension(dimen), 0, (int)getResources().getDimension(dimen), (int)getResources().getDimension(dimen));
        label.setLayoutParams(layoutParams);
        return label;
    }

    /**
     * Returns null when errorJson is null, cannot be parsed, lacks an "error" string (getString
     * throws, and the exception is caught and logged), or holds an unrecognised code; callers then
     * fall back to a message based on the result type.
     */
    private String getErrorMessageFromJson(String errorJson) {
        String errorMessage = null;
        if (errorJson != null) {
            JSONObject json = null;
            try {
                JSONObject parsed = new org.json.JSONObject(errorJson);
                json = parsed;
                String error = json.getString("error");
                if ("external_user_not_found".equals(error)) {
                    errorMessage = mLocaleContext.getString(com.foreignpolicy.android.R.string.ui_external_auth_user_not_found);
                } else if ("E_INVALID_CREDENTIALS".equals(error)) {
                    errorMessage = mLocaleContext.getString(com.foreignpolicy.android.R.string.ui_error_incorrect_password);
                }
            } catch (JSONException ex) {
                Log.warn(ex);
            }
        }
        return errorMessage;
    }

    /**
     * Maps each field name to the trimmed text of the input at the same index. A duplicate name
     * keeps the later value; more fields than inputs makes the whole result null.
     */
    private java.util.HashMap<String, String> getFieldValues(LoginViewItem item) {
        java.util.HashMap<String, String> result = new java.util.HashMap<>();
        LoginViewItemField[] fields = item.fields;
        int fieldIndex = 0;
        for (LoginViewItemField fieldInfo : fields) {
            String name = fieldInfo.name;
            if (fieldIndex >= mTextFields.length) {
                result = null;
                Log.error("Invalid field configuration.");
                break;
            }

            String value = mTextFields[fieldIndex].getText().toString();
            String trimmed = value.trim();
            result.put(name, trimmed);
            fieldIndex = fieldIndex + 1;
        }
        return result;
    }

    private View.OnClickListener getListenerForActionButton(final LoginViewItem.Type type) {
        return v -> attemptPrimaryAction(type);
    }

    /**
     * For example, with three fields, input 0 has nextIndex 1 and moves focus on NEXT, while input
     * 2 is last and submits on DONE or IME_NULL. Returning false lets the view apply its default
     * handling.
     */
    private TextView.OnEditorActionListener getListenerForTextField(final boolean isLastField, final int nextIndex, final LoginViewItem item) {
        return (TextView v, int actionId, android.view.KeyEvent event) -> {
            // "Next" moves focus to the following field; "Done" on the last field submits the form
            if (isLastField == false) {
                if (actionId == NEXT && nextIndex < mTextFields.length) {
                    mTextFields[nextIndex].requestFocus();
                    return true;
                }
            }

            if (isLastField) {
                if (actionId == DONE || actionId == android.view.inputmethod.EditorInfo.IME_NULL) {
                    attemptPrimaryAction(item.getType());
                    return true;
                }
            }

            return false;
        };
    }

    private View.OnClickListener getListenerForTypeButton(LoginViewItem.Type type) {
        return getListenerForTypeSwitchButton(type);
    }

    private View.OnClickListener getListenerForTypeSwitchButton(LoginViewItem.Type type) {
        return v -> switchLoginItem(type, v);
    }

    /**
     * Compares by reference rather than equals; when current is null every item is kept.
     */
    private static java.util.ArrayList<LoginViewItem> getOtherItems(LoginViewItem[] items, LoginViewItem current) {
        java.util.ArrayList<LoginViewItem> result = new java.util.ArrayList<>();
        for (LoginViewItem item : items) {
            if (item != current) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Returns the raw, untrimmed text of the first field whose name equals type, or null
     * otherwise. value is reset on each pass, so the overflow break also yields null. For example,
     * fields [username, password] with type "email" give null.
     */
    private String getStringFromFieldType(String type, LoginViewItem item) {
        String value = null;
        LoginViewItemField[] fields = item.fields;
        int fieldIndex = 0;
        for (LoginViewItemField field : fields) {
            value = null;
            if (fieldIndex >= mTextFields.length) {
                Log.error("Invalid field configuration.");
                break;
            }

            androidx.appcompat.widget.AppCompatEditText editText = mTextFields[fieldIndex];
            if (field.name.equals(type)) {
                String text = editText.getText().toString();
                value = text;
                break;
            }

            fieldIndex = fieldIndex + 1;
        }
        return value;
    }

    // Entry point for the shared synthetic click listener
    public static void openExternalBrowserClick(LoginActivity activity, LoginViewItem item, android.view.View view) {
        activity.openExternalBrowser(item, view);
    }

    // Entry point for the shared synthetic click listener
    public static void switchLoginItemClick(LoginActivity activity, LoginViewItem.Type type, android.view.View view) {
        activity.switchLoginItem(type, view);
    }

    private void openExternalBrowser(LoginViewItem item, android.view.View view) {
        // Opens the URL through CommonIntentLauncher without finishing the activity.
        CommonIntentLauncher.openUrl(item.url, this);
    }

    private void switchLoginItem(LoginViewItem.Type type, android.view.View sender) {
        Log.debug("Type: " + type);
        // With a null configuration the current item is kept, but the views are still rebuilt.
        if (mLoginViewConfiguration != null) {
            mCurrentLoginViewItem = mLoginViewConfiguration.getItem(type);
        }
        configureViews();
    }

    /**
     * Success finishes with RESULT_OK; failure hides the progress view and reports a connection
     * error, leaving the form available for another attempt.
     */
    private void onSyncCompleted(boolean success) {
        if (success) {
            finishWithOkResult();
        } else {
            showProgressView(false);
            String localizedError = mLocaleContext.getString(com.foreignpolicy.android.R.string.ui_error_connection_error);
            showExceptionAsAlert(localizedError, null);
        }
    }

    private void openWebViewActivity(String url, String title) {
        // onActivityResult responds only to RESULT_LOGIN coming back from this web view.
        startActivityForResult(WebViewActivity.intent(this, url, title), 23459);
    }

    private void performForgotPassword(String email, String url) {
        showProgressView(true);
        mLoginViewServiceHelper.performForgotPasswordRequest(email, url, this);
    }

    private void performLogin(String username, String password) {
        performAuthenticationRequest(username, password);
    }

    private void performRegister(java.util.HashMap<String, String> fields, String url) {
        showProgressView(true);
        mLoginViewServiceHelper.performRegisterUserRequest(fields, url, this);
    }

    /**
     * Shows the sync message after showProgressView, which clears the text. The listener is
     * registered before the refresh starts so that its completion callback reaches this activity.
     */
    private void refreshEntitlements() {
        showProgressView(true);
        mProgressTextView.setText(mLocaleContext.getString(com.foreignpolicy.android.R.string.ui_login_issue_sync));
        if (mDistEntitlementsProvider != null) {
            mDistEntitlementsProvider.addAccessInformationUpdatesListener(this);
            mDistEntitlementsProvider.refreshEntitlementsIgnoringExpiry();
        }
    }

    /**
     * The last input is labelled Done and the others Next, each with the matching custom action id
     * the editor listener checks.
     */
    private void setActionLabelForField(androidx.appcompat.widget.AppCompatEditText editText, boolean isLastField) {
        if (isLastField) {
            String doneText = mLocaleContext.getString(com.foreignpolicy.android.R.string.ui_action_done);
            editText.setImeActionLabel(doneText, DONE);
        } else {
            String nextText = mLocaleContext.getString(com.foreignpolicy.android.R.string.ui_action_next);
            editText.setImeActionLabel(nextText, NEXT);
        }
    }

    private static void setInputTypeForField(androidx.appcompat.widget.AppCompatEditText editText, LoginViewItemField field) {
        String name = field.name;

        // Username and email both get the email keyboard, password input is masked, and any other
        // field is plain text.
        if (name.equals("username") || name.equals("email")) {
            editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (name.equals("password")) {
            editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        }
    }

    private static void setTextForTextView(String text, TextView textView) {
        // Null or empty text hides the view instead of showing an empty line.
        if (TextUtils.isEmpty(text) == false) {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    private void setupActionBar() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        // The activity's theme must provide a support action bar; without one, creation fails with
        // this exception.
        if (actionBar == null) {
            throw new java.lang.IllegalStateException("Could not get action bar.");
        }

        ColorConfiguration colors = mUserProfile.getUIConfiguration().getColorsConfiguration();
        colors.setActionBarStyle(actionBar);

        int statusBarColor = colors.getColorPrimaryDark().colorForCurrentTheme(this);
        getWindow().setStatusBarColor(statusBarColor);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Checks inputs in field order and stops at the first empty one, setting its error and focus.
     * It returns true only when every field is non-empty, so an item with no fields passes and
     * more fields than inputs fails. For example, [email, password] with only the email filled
     * marks the password input with the incorrect-password text and returns false; other empty
     * fields get the field-required text.
     */
    private boolean validateFields(LoginViewItem item) {
        boolean result = true;
        LoginViewItemField[] fields = item.fields;
        int index = 0;
        for (LoginViewItemField fieldInfo : fields) {
            result = false;
            if (index >= mTextFields.length) {
                Log.error("Invalid field configuration.");
                break;
            }

            androidx.appcompat.widget.AppCompatEditText editText = mTextFields[index];
            editText.setError(null);
            String value = editText.getText().toString();
            if (android.text.TextUtils.isEmpty(value)) {
                String label = fieldInfo.name;
                String errorText;
                if (label.equals("password")) {
                    errorText = mLocaleContext.getString(com.foreignpolicy.android.R.string.ui_error_incorrect_password);
                } else {
                    errorText = mLocaleContext.getString(com.foreignpolicy.android.R.string.ui_error_field_required);
                }

                editText.setError(errorText);
                editText.requestFocus();
                break;
            }

            index = index + 1;
            result = true;
        }
        return result;
    }

    public void finishWithOkResult() {
        // Returns the launching intent as the result data, so the caller gets its own extras back.
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
