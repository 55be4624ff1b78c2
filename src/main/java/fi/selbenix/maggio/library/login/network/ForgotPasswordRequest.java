package fi.selbenix.maggio.library.login.network;

/** The body of a forgot-password request, sent as JSON with Gson: {"email": "..."}. */
public class ForgotPasswordRequest {
    public final String email;

    public ForgotPasswordRequest(String email) {
        this.email = email;
    }
}
