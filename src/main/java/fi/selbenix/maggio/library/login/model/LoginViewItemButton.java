/*
 * A button of a login item. getType maps the button's action string onto the item Type enum,
 * recognising only three actions.
 */
package fi.selbenix.maggio.library.login.model;

public class LoginViewItemButton {
    public String action;
    public String label;
    public String name;

    /**
     * Only register, forgot_password and sign_in are recognised. Any other action gives INVALID,
     * including the browser types that LoginViewItem accepts. A null action throws
     * NullPointerException.
     */
    public LoginViewItem.Type getType() {
        if (this.action.equals("register")) {
            return LoginViewItem.Type.REGISTER;
        }
        if (this.action.equals("forgot_password")) {
            return LoginViewItem.Type.FORGOT_PASSWORD;
        }
        if (this.action.equals("sign_in")) {
            return LoginViewItem.Type.SIGN_IN;
        }
        return LoginViewItem.Type.INVALID;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("LoginViewItemButton{action='");
        builder.append(this.action);
        builder.append('\'');
        builder.append(", name='");
        builder.append(this.name);
        builder.append('\'');
        builder.append(", label='");
        builder.append(this.label);
        builder.append('\'');
        builder.append('}');
        return builder.toString();
    }
}
