/*
 * Bridges JavaScript calls from a web page into native actions. Each @JavascriptInterface method
 * takes loosely typed string arguments from the page and maps them to an ActionType or an opening
 * method. It then starts an activity, updates cart or comment settings, sends a local broadcast,
 * or hands the request to the optional listener. Bridge calls arrive on a background thread, so
 * the methods that touch the web view or open articles post their work to the view's thread. No
 * state is kept between calls beyond the web view, context and listener given to the constructor.
 */
package com.zalverel.webview.interfaces

import android.content.Context
import android.content.Intent
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.zalverel.activity.BaseLoginActivity
import com.zalverel.activity.LoginActivity
import com.zalverel.activity.OAuthActivity
import com.zalverel.activity.OAuthSubscriptionActivity
import com.zalverel.activity.PayWallActivity
import com.zalverel.activity.RegistrationActivity
import com.zalverel.application.BaseApplication
import com.zalverel.config.LoginSettings
import com.zalverel.config.type.LoginType
import com.zalverel.config.type.OpeningMethod
import com.zalverel.listener.NativeFunctionsListener
import com.zalverel.tools.AuthorizeFunctions
import com.zalverel.tools.CommonFunctions
import com.zalverel.tools.EventsTracker
import com.zalverel.ui.article.ArticleActivity
import com.zalverel.ui.article.ArticleOptions
import com.zalverel.utils.CartSettings
import com.zalverel.utils.LinkUtil
import com.zalverel.webview.MLWebView

/**
 * The listener may be null; in that case every action routed to it is dropped without any error.
 */
class NativeFunctionsInterface(private val webView: MLWebView, private val context: Context,
                               private val listener: NativeFunctionsListener?) {
    /**
     * Each constant carries the exact string a page sends, and toString returns that string rather
     * than the constant name.
     */
    enum class ActionType constructor(private val value: String) {
        SUBSCRIPTION("subscription_screen"),
        PURCHASE("in_app_purchase"),
        LOGIN("login"),
        REGISTRATION("registation"),
        ANOTHER("another");

        override fun toString(): String {
            return value
        }

        companion object {
            /**
             * Matching ignores case, so "LOGIN" and "login" both give LOGIN; null or any unknown
             * string gives ANOTHER instead of throwing.
             */
            fun fromString(value: String?): ActionType {
                ActionType.values().forEach {
                    if (it.value.equals(value, true)) {
                        return it
                    }
                }

                return ANOTHER
            }
        }
    }

    @JavascriptInterface
    fun handlePost(id: String?) {
        // Rejects a missing id, and any id containing "null", such as a JavaScript value
        // stringified as "null" or "undefined/null".
        if (id != null && !id.contains("null")) {
            webView.post {
                // A non-numeric id like "abc" ends the posted block without opening anything; "42"
                // opens the article with ArticleOptions(42, "").
                val postId = id.toIntOrNull() ?: return@post
                val options = ArticleOptions(
                    postId,
                    ""
                )
                ArticleActivity.startActivity(context, options)
            }
        }
    }

    @JavascriptInterface
    fun handlePost(id: String?, categories: String?) {
        // Same flow as the one-argument overload, but passes categories through and uses an empty
        // string when they are null.
        if (id != null && !id.contains("null")) {
            webView.post {
                val postId = id.toIntOrNull() ?: return@post
                val options = ArticleOptions(
                    postId,
                    categories ?: ""
                )
                ArticleActivity.startActivity(context, options)
            }
        }
    }

    @JavascriptInterface
    fun setMLCommenter(headers: String?) {
        // Headers are stored even when null or empty, but only non-empty headers trigger the
        // refresh broadcast below.
        AuthorizeFunctions.setCommentsHeaders(headers)

        if (!headers.isNullOrEmpty()) {
            // should send broadcast to update comments
            val updateCommentsIntent = Intent("updated-comments-state")
            LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(updateCommentsIntent)
        }
    }

    @JavascriptInterface
    fun handleLink(link: String?, title: String?, type: String?) {
        // The cart is cleared independently of how the link is opened, so a clear-cart link still
        // goes through the opening switch below.
        if (LinkUtil.isClearCart(link)) {
            CartSettings.clearCart();

            val updateCommentsIntent = Intent("should-close-activity")
            LocalBroadcastManager.getInstance(BaseApplication.getContext()).sendBroadcast(updateCommentsIntent)
        }

        // A type that maps to none of the three methods opens nothing, though any cart clearing
        // above has already happened.
        when (OpeningMethod.fromString(type)) {
            OpeningMethod.NATIVE -> {
                LinkUtil.openInNativeBrowser(context, link, title)
            }

            OpeningMethod.INNER -> {
                LinkUtil.openInCustomTab(context, link)
            }

            OpeningMethod.EXTERNAL -> {
                LinkUtil.openInBrowser(context, link)
            }

            else -> {
            }
        }
    }

    @JavascriptInterface
    fun handleButton(action: String?, purchaseId: String?, url: String?) {
        val actionType = ActionType.fromString(action)

        // The when covers every ActionType, so a null or unrecognised action lands in ANOTHER.
        when (actionType) {
            ActionType.ANOTHER -> {
                if (!action.isNullOrEmpty()) {
                    // The raw action string is forwarded, e.g. "share" reaches
                    // onHandleButton("share"); a null or empty action is ignored.
                    listener?.onHandleButton(action);
                }
            }

            ActionType.PURCHASE -> {
                EventsTracker.getTracker().trackSubscribeClickAction(action);

                if (!purchaseId.isNullOrEmpty()) {
                    // This overload never carries a registration flag, so it always passes false.
                    listener?.onHandleSubscriptionButton(purchaseId, false);
                }
            }

            ActionType.LOGIN -> {
                // The login screen depends on the configured LoginType; every variant sets
                // EXTRA_CAN_BACK to true.
                when (LoginSettings.instance().type) {
                    LoginType.OAUTH -> {
                        val intent = Intent(context, OAuthActivity::class.java);
                        intent.putExtra(BaseLoginActivity.EXTRA_CAN_BACK, true);
                        context.startActivity(intent);
                    }

                    LoginType.OAUTH_SUBSCRIPTION -> {
                        val intent = Intent(context, OAuthSubscriptionActivity::class.java);
                        intent.putExtra(BaseLoginActivity.EXTRA_CAN_BACK, true);
                        context.startActivity(intent);
                    }

                    else -> {
                        val intent = Intent(context, LoginActivity::class.java);
                        intent.putExtra(BaseLoginActivity.EXTRA_CAN_BACK, true);
                        context.startActivity(intent);
                    }
                }
            }

            ActionType.SUBSCRIPTION -> {
                EventsTracker.getTracker().trackSubscribeClickAction(action);
                val intent = Intent(context, PayWallActivity::class.java)
                // The url is passed unchecked and may be null.
                intent.putExtra(PayWallActivity.URL_EXTRA, url)
                context.startActivity(intent);

            }

            ActionType.REGISTRATION -> {
                val intent = Intent(context, RegistrationActivity::class.java)
                context.startActivity(intent);
            }
        }
    }

    @JavascriptInterface
    fun handleButton(action: String?, purchaseId: String?, url: String?, registration: String?) {
        // Only PURCHASE is handled here; every other action is silently ignored.
        val actionType = ActionType.fromString(action)

        when (actionType) {
            ActionType.PURCHASE -> {
                EventsTracker.getTracker().trackSubscribeClickAction(action);
                if (!purchaseId.isNullOrEmpty() && !registration.isNullOrEmpty()) {
                    // String.toBoolean is true only for "true", ignoring case, so "yes" or "1"
                    // gives false; both ids must be non-empty or nothing is forwarded.
                    listener?.onHandleSubscriptionButton(purchaseId, registration.toBoolean());
                }
            }

            else -> {
            }
        }
    }

    @JavascriptInterface
    fun handleAction(action: String?, value: String?) {
        // Only LOGIN reaches the listener; every other action is only logged.
        val actionType = ActionType.fromString(action)

        when (actionType) {
            ActionType.LOGIN -> {
                if (!action.isNullOrEmpty()) {
                    listener?.onHandleAction(action, value);
                }
            }

            else -> {
                Log.d(NativeFunctionsInterface::class.java.simpleName, "There is no action handler");
            }
        }
    }

    @JavascriptInterface
    fun handleAction(action: String?, cookie: Array<String>?, token: String?) {
        val actionType = ActionType.fromString(action)

        when (actionType) {
            ActionType.LOGIN -> {
                // A LOGIN match means the action was "login" ignoring case, so it is non-null
                // here; cookie and token are forwarded even when null.
                listener?.onHandleAction(action, cookie, token);
            }

            else -> {
                Log.d(NativeFunctionsInterface::class.java.simpleName, "There is no action handler");
            }
        }
    }

    @JavascriptInterface
    fun reloadWebview() {
        webView.post {
            // Without connectivity nothing happens, which keeps the cache when a reload could not
            // succeed; clearCache(true) also removes disk-cached files.
            if (CommonFunctions.hasInternet()) {
                webView.clearCache(true);
                val url = webView.url;
                if (url != null) {
                    webView.loadUrl(url)
                }
            }
        }
    }

    @JavascriptInterface
    fun reloadTabs(tabs: Array<String>?) {
        if (tabs != null) {
            // Each entry must parse as an integer, so ["0", "2"] becomes [0, 2] for
            // updateBottomTabs.
            val tabIndexes = tabs.map { str -> str.toInt() }.toIntArray();
            CommonFunctions.updateBottomTabs(tabIndexes);
        } else {
            // A null array refreshes loaded pages instead of specific tabs.
            CommonFunctions.updatingLoadedPages();
        }
    }

    @JavascriptInterface
    fun syncCart(number: Int) {
        CartSettings.changeCartItemsNumber(number);
    }

    @JavascriptInterface
    fun startCheckout() {
        CartSettings.startCheckout(context);
    }

    companion object {
        const val INTERFACE_NAME = "nativeFunctions"
    }
}
