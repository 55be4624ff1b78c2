/*
 * An input field of a login item, identified by a name such as one of the constants below and
 * shown with its label. toString prints both the name and the label.
 */
package fi.selbenix.maggio.library.login.model;

public class LoginViewItemField {
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_PASSWORD = "password";
    public static final String FIELD_USERNAME = "username";
    public String label;

    public String name;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("LoginViewItemField{name='");
        builder.append(this.name);
        builder.append('\'');
        builder.append(", label='");
        builder.append(this.label);
        builder.append('\'');
        builder.append('}');
        return builder.toString();
    }
}
