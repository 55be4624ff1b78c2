/*
 * Maps a fixed set of English login-screen labels to localized text. The single enum constant
 * fills a label-to-resource-id map once in its constructor. getResourceString looks the label up
 * there and resolves the id through a locale context that is fetched once, when the constant is
 * created.
 */
package fi.selbenix.maggio.library.util;

import com.foreignpolicy.android.R;

import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;

import java.util.HashMap;
import java.util.Map;

public enum UiStringMapper {
    INSTANCE;

    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    private final Map<String, Integer> mStringMap = new HashMap<>();

    UiStringMapper() {
        // Login view
        mStringMap.put("Sign In", R.string.ui_login_sign_in);
        // Both "Sign In" and "Sign in" point at the same resource, because the lookup is
        // case-sensitive.
        mStringMap.put("Sign in", R.string.ui_login_sign_in);
        mStringMap.put("Email", R.string.ui_login_email);
        mStringMap.put("Username", R.string.ui_login_username);
        mStringMap.put("Password", R.string.ui_login_password);
        mStringMap.put("Reset password", R.string.ui_login_reset_password);
        mStringMap.put("Activate", R.string.ui_login_activate);
        mStringMap.put("Subscriber number", R.string.ui_login_subscriber_number);
        mStringMap.put("Postal code", R.string.ui_login_postal_code);
        mStringMap.put("Continue", R.string.ui_login_continue);
        mStringMap.put("Forgot email", R.string.ui_login_forgot_email);
        mStringMap.put("To download the issue below", R.string.ui_login_download_issue);
        mStringMap.put("Activate your subscriber account", R.string.ui_login_activate_account);
        mStringMap.put("Did you forget your password?", R.string.ui_login_forget_password);
        mStringMap.put("Fill in your email in the field below", R.string.ui_login_fill_in_email);
        mStringMap.put("Type in your subscriber details below", R.string.ui_login_subscriber_details);
    }

    /**
     * A null key returns null. For an unmapped label such as "Sign up", get yields null and
     * unboxing it into an int throws. The catch then returns "Sign up" unchanged, and it does the
     * same if getString itself fails.
     */
    public String getResourceString(String key) {
        if (key == null) {
            return null;
        }
        try {
            int resId = mStringMap.get(key);
            return mLocaleContext.getString(resId);
        } catch (Exception e) {
            return key;
        }
    }
}
