package fi.selbenix.maggio.library.login.network;

import fi.selbenix.common.urldownload.URLDownload;

/**
 * The outcome of a sign-in request: its type, the response body when the request failed (the
 * server may explain the error in it), and the download that carried it.
 */
public class AuthenticationResult {
    public enum ResultType {
        SUCCESS,
        /** The server refused the credentials. */
        UNAUTHORIZED,
        /** Any other failure (connection, server error...). */
        ERROR
    }

    public final ResultType resultType;
    public final String errorJson;
    public final URLDownload download;

    public AuthenticationResult(ResultType resultType, String errorJson, URLDownload download) {
        this.resultType = resultType;
        this.errorJson = errorJson;
        this.download = download;
    }

    @Override
    public String toString() {
        return "AuthenticationResult{resultType=" + resultType + ", errorJson='" + errorJson + "'}";
    }
}
