package fi.selbenix.maggio.library.login.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fi.selbenix.maggio.library.login.OAuth2LoginManager;

/**
 * Signs the user in on a web page inside the app (login items of type in_app_browser). When the
 * page sends the browser to the sign-in result, a URL carrying "token" (and "displayname") or
 * "username" and "password", the activity finishes with {@link #RESULT_LOGIN} and that URL as a
 * VIEW intent, which LoginActivity reads like an external sign-in link.
 *
 * Opened with {@link #oauth2Intent}, it shows an OAuth 2 service's sign-in page instead: when the
 * page sends the browser to the given redirect URI, that URI goes to
 * {@link OAuth2LoginManager#handleRedirect} and the activity finishes with RESULT_OK; leaving the
 * page otherwise cancels the sign-in.
 */
public class WebViewActivity extends Activity {
    public static final int RESULT_LOGIN = 98572345;
    private static final String EXTRA_URL = "fi.selbenix.maggio.library.login.ui.WebViewActivity.URL";
    private static final String EXTRA_TITLE = "fi.selbenix.maggio.library.login.ui.WebViewActivity.TITLE";
    private static final String EXTRA_REDIRECT_URI = "fi.selbenix.maggio.library.login.ui.WebViewActivity.REDIRECT_URI";

    private WebView mWebView;
    private String mRedirectUri;
    private boolean mRedirectHandled;

    public static Intent intent(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    /** The OAuth 2 sign-in page at {@code url}, which ends at {@code redirectUri}. */
    public static Intent oauth2Intent(Context context, String url, String redirectUri) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_REDIRECT_URI, redirectUri);
        return intent;
    }

    /** True for the URL the sign-in page ends at: it carries the credentials or the token. */
    static boolean isLoginResult(Uri uri) {
        if (uri == null || uri.isOpaque()) {
            return false;
        }
        if (uri.getQueryParameter("token") != null) {
            return true;
        }
        return uri.getQueryParameter("username") != null && uri.getQueryParameter("password") != null;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setTitle(title);
        }
        mRedirectUri = getIntent().getStringExtra(EXTRA_REDIRECT_URI);
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleNavigation(request.getUrl());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleNavigation(Uri.parse(url));
            }
        });
        setContentView(mWebView);
        if (savedInstanceState == null || mWebView.restoreState(savedInstanceState) == null) {
            mWebView.loadUrl(url);
        }
    }

    private boolean handleNavigation(Uri uri) {
        if (mRedirectUri != null) {
            if (uri == null || !uri.toString().startsWith(mRedirectUri)) {
                return false;
            }
            mRedirectHandled = true;
            OAuth2LoginManager.handleRedirect(uri);
            setResult(RESULT_OK);
            finish();
            return true;
        }
        if (!isLoginResult(uri)) {
            return false;
        }
        setResult(RESULT_LOGIN, new Intent(Intent.ACTION_VIEW, uri));
        finish();
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mWebView != null) {
            mWebView.saveState(outState);
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (mRedirectUri != null && !mRedirectHandled && isFinishing()) {
            OAuth2LoginManager.cancelPendingSignIn();
        }
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
}
