package fi.selbenix.maggio.library.login.model;

import fi.selbenix.ads.Event$$ExternalSyntheticOutline0;
import fi.selbenix.booklibraryui.audiobooks.TrackMetadataStore$$ExternalSyntheticLambda0;

/**
 * The name is the key a field is sent under, and the label is display text. The constants are the
 * known names, and the basic configuration uses username and password.
 */
public class LoginViewItemField {
    public static final String FIELD_EMAIL = "email";
    public static final String FIELD_PASSWORD = "password";
    public static final String FIELD_USERNAME = "username";
    public String label;

    public String name;

    @Override
    public String toString() {
        StringBuilder builder = TrackMetadataStore$$ExternalSyntheticLambda0.m("LoginViewItemField{name='");
        Event$$ExternalSyntheticOutline0.m(builder, this.name, '\'', ", label='");
        builder.append(this.label);
        builder.append('\'');
        builder.append('}');
        return builder.toString();
    }
}
