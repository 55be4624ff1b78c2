package fi.selbenix.maggio.library.login.network;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to a registration request (read with Gson):
 * {"success": bool, "username": "...", "password": "...", "error": "..."}. On success the returned
 * credentials are the ones to sign in with.
 */
public class RegistrationResponse {
    @SerializedName(value = "success", alternate = {"is_success", "isSuccess"})
    private boolean success;

    @SerializedName("username")
    private String username;

    @SerializedName("password")
    private String password;

    @SerializedName("error")
    private String error;

    public boolean isSuccess() {
        return success;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getError() {
        return error;
    }
}
