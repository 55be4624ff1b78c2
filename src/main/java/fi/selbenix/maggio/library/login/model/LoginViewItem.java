/*
 * One entry of the login screen configuration, holding its texts, URL, buttons, fields and a raw
 * type string. getType turns the raw string into the Type enum. getResourceId maps three of those
 * types to button title resources.
 */
package fi.selbenix.maggio.library.login.model;

import com.foreignpolicy.android.R;

import java.util.Arrays;

public class LoginViewItem {
    public LoginViewItemButton[] buttons;
    public String description;
    public LoginViewItemField[] fields;
    public String subtitle;
    public String title;
    public String type;
    public String url;

    public enum Type {
        REGISTER,
        FORGOT_PASSWORD,
        SIGN_IN,
        /**
         * Stands for any type string that is not recognised.
         */
        INVALID,
        SIGN_IN_EXTERNAL,
        EXTERNAL_BROWSER,
        IN_APP_BROWSER,
        PAYWALL_SIGN_IN
    }

    /**
     * Compares against exact, case-sensitive strings. Both external_url and external_browser give
     * EXTERNAL_BROWSER. Any other string gives INVALID, and a null type throws
     * NullPointerException.
     */
    public Type getType() {
        if (this.type.equals("register")) {
            return Type.REGISTER;
        }
        if (this.type.equals("forgot_password")) {
            return Type.FORGOT_PASSWORD;
        }
        if (this.type.equals("sign_in")) {
            return Type.SIGN_IN;
        }
        if (this.type.equals("sign_in_external")) {
            return Type.SIGN_IN_EXTERNAL;
        }
        if (this.type.equals("external_url")) {
            return Type.EXTERNAL_BROWSER;
        }
        if (this.type.equals("external_browser")) {
            return Type.EXTERNAL_BROWSER;
        }
        if (this.type.equals("in_app_browser")) {
            return Type.IN_APP_BROWSER;
        }
        if (this.type.equals("paywall_sign_in")) {
            return Type.PAYWALL_SIGN_IN;
        }
        return Type.INVALID;
    }

    /**
     * Only SIGN_IN, REGISTER and FORGOT_PASSWORD have a title resource. Every other type returns
     * -1, so a caller has to check for -1 before using the id. Each comparison parses the type
     * string again.
     */
    public int getResourceId() {
        if (getType() == Type.SIGN_IN) {
            return R.string.ui_button_title_sign_in;
        }
        if (getType() == Type.REGISTER) {
            return R.string.ui_button_title_register;
        }
        if (getType() == Type.FORGOT_PASSWORD) {
            return R.string.ui_button_title_forgot_password;
        }
        return -1;
    }

    @Override
    public String toString() {
        // The description is not included in this text.
        StringBuilder builder = new StringBuilder("LoginViewItem{title='");
        builder.append(this.title);
        builder.append('\'');
        builder.append(", subtitle='");
        builder.append(this.subtitle);
        builder.append('\'');
        builder.append(", buttons=");
        builder.append(Arrays.toString(this.buttons));
        builder.append(", fields=");
        builder.append(Arrays.toString(this.fields));
        builder.append(", url='");
        builder.append(this.url);
        builder.append('\'');
        builder.append(", type='");
        builder.append(this.type);
        builder.append('\'');
        builder.append('}');
        return builder.toString();
    }
}
