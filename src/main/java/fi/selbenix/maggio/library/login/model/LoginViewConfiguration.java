/*
 * Describes a login screen as a list of items, where each item carries its own buttons and fields.
 * Two JSON keys are mapped to fields through Gson's SerializedName. createBasicLoginConfiguration
 * builds a fixed sign-in screen in code with localized labels. Lookups on the list classify each
 * item through LoginViewItem.getType, which parses the item's raw type string.
 */
package fi.selbenix.maggio.library.login.model;

import com.foreignpolicy.android.R;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.editions.internal.util.LocaleContext;

import java.util.Arrays;

public class LoginViewConfiguration {

    @SerializedName("generic_information")
    public String genericInformation;

    @SerializedName("generic_information_title")
    public String genericInformationTitle;
    public LoginViewItem[] items;

    public boolean legacy;

    /**
     * Returns the first item whose parsed type matches, or null when none matches. Several raw
     * strings map to the same Type, for example external_url and external_browser, so the earliest
     * such item in the array wins. The items array must not be null.
     */
    public LoginViewItem getItem(LoginViewItem.Type type) {
        for (LoginViewItem loginViewItem : this.items) {
            if (loginViewItem.getType() == type) {
                return loginViewItem;
            }
        }
        return null;
    }

    /**
     * Builds one sign_in item with a single sign_in button, followed by a username field and a
     * password field. legacy stays false, and both generic information fields stay null.
     */
    public static LoginViewConfiguration createBasicLoginConfiguration(LocaleContext localeContext) {
        LoginViewConfiguration loginViewConfiguration = new LoginViewConfiguration();
        LoginViewItem loginViewItem = new LoginViewItem();
        loginViewItem.title = localeContext.getString(R.string.ui_action_sign_in);
        loginViewItem.type = "sign_in";
        loginViewItem.buttons = new LoginViewItemButton[1];
        LoginViewItemButton loginViewItemButton = new LoginViewItemButton();
        loginViewItem.buttons[0] = loginViewItemButton;
        loginViewItemButton.action = "sign_in";
        loginViewItemButton.name = "sign_in";
        loginViewItemButton.label = localeContext.getString(R.string.ui_action_sign_in);
        loginViewItem.fields = new LoginViewItemField[2];
        LoginViewItemField loginViewItemField = new LoginViewItemField();
        loginViewItem.fields[0] = loginViewItemField;
        loginViewItemField.name = "username";
        loginViewItemField.label = localeContext.getString(R.string.ui_login_prompt_email);
        LoginViewItemField loginViewItemField2 = new LoginViewItemField();
        loginViewItem.fields[1] = loginViewItemField2;
        loginViewItemField2.name = "password";
        loginViewItemField2.label = localeContext.getString(R.string.ui_login_prompt_password);
        loginViewConfiguration.items = new LoginViewItem[]{loginViewItem};
        return loginViewConfiguration;
    }

    /**
     * Checks only the first item. The result is true when at least one item exists and that first
     * item parses as PAYWALL_SIGN_IN.
     */
    public boolean isPaywallSignInConfiguration() {
        LoginViewItem[] loginViewItemArr = this.items;
        return loginViewItemArr.length >= 1 && loginViewItemArr[0].getType() == LoginViewItem.Type.PAYWALL_SIGN_IN;
    }

    @Override
    public String toString() {
        // The generic information fields are left out of this text.
        return "LoginViewConfiguration{legacy=" + this.legacy + ", items=" + Arrays.toString(this.items) + '}';
    }
}
