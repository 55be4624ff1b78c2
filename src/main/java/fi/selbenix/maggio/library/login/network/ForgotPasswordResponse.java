package fi.selbenix.maggio.library.login.network;

import com.google.gson.annotations.SerializedName;

/** The answer to a forgot-password request (read with Gson): {"success": bool, "error": "..."}. */
public class ForgotPasswordResponse {
    @SerializedName(value = "success", alternate = {"is_success", "isSuccess"})
    private boolean success;

    @SerializedName("error")
    private String error;

    public boolean isSuccess() {
        return success;
    }

    /** The server's message for a failed request, shown to the user as is. */
    public String getError() {
        return error;
    }
}
