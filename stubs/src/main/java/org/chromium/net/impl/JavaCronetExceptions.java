// Stand-in for the exception classes of Cronet's fallback (Java) implementation: the
// NetworkException and CallbackException that JavaUrlRequest hands to onFailed.
package org.chromium.net.impl;

import org.chromium.net.CallbackException;
import org.chromium.net.NetworkException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Maps each IOException subtype to a Cronet error code. ConnectException and
 * NoRouteToHostException are tested before SocketException, which both extend, so they keep their
 * own codes.
 */
final class JavaCronetExceptions {
    private JavaCronetExceptions() {
    }

    /** A transport failure, with the Cronet error code that matches the I/O error. */
    static final class JavaNetworkException extends NetworkException {
        private final int mErrorCode;

        JavaNetworkException(String message, IOException cause) {
            super(message, cause);
            mErrorCode = errorCodeFor(cause);
        }

        private static int errorCodeFor(IOException cause) {
            if (cause instanceof UnknownHostException) {
                return ERROR_HOSTNAME_NOT_RESOLVED;
            } else if (cause instanceof ConnectException) {
                return ERROR_CONNECTION_REFUSED;
            } else if (cause instanceof SocketTimeoutException) {
                return ERROR_TIMED_OUT;
            } else if (cause instanceof NoRouteToHostException) {
                return ERROR_ADDRESS_UNREACHABLE;
            } else if (cause instanceof SocketException) {
                return ERROR_CONNECTION_RESET;
            }
            return ERROR_OTHER;
        }

        @Override
        public int getErrorCode() {
            return mErrorCode;
        }

        @Override
        public int getCronetInternalErrorCode() {
            return 0;
        }

        @Override
        public boolean immediatelyRetryable() {
            return mErrorCode == ERROR_NETWORK_CHANGED || mErrorCode == ERROR_CONNECTION_RESET;
        }
    }

    /** An exception thrown by the caller's own callback. */
    static final class JavaCallbackException extends CallbackException {
        JavaCallbackException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
