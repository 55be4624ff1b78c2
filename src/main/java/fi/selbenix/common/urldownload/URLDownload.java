package fi.selbenix.common.urldownload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.interfaces.Cancelable;

import org.chromium.net.CronetException;
import org.chromium.net.NetworkException;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One HTTP request, run by a {@link URLDownloadQueue} through Cronet. The response body is kept in
 * memory, or, for a download made with a file, a successful (2xx) body is written to that file
 * while any other body is kept in memory. The status code, the response headers and the body stay
 * readable after completion.
 * <p>
 * "Success" means the request completed and a response was read, whatever its HTTP status; the
 * callers look at {@link #getHttpStatusCode()}. A transport failure or time-out of a GET, PUT or
 * DELETE is retried up to {@link #getMaxRetryCount()} times before the download fails. The listener is called on the main
 * (UI) thread, and {@code onCompletion} exactly once per run, also when the download is canceled.
 */
public class URLDownload implements Cancelable {

    public enum RequestMethod {
        GET,
        POST,
        PUT,
        DELETE
    }

    /**
     * Receives the events of a download on the main thread.
     */
    public abstract static class Listener {
        /** The queue started the request. */
        public void onStart(@NonNull URLDownload download) {
        }

        /** Body bytes arrived; {@code expectedBytes} is -1 when the server sent no length. */
        public void onProgress(@NonNull URLDownload download, long receivedBytes, long expectedBytes) {
        }

        public abstract void onCompletion(@NonNull URLDownload download, boolean success, @Nullable Exception exception);
    }

    /**
     * Sees the status and headers of a response before its body is read. Returning false stops the
     * request, and the download then fails.
     */
    public interface ResponseInterceptor {
        boolean onResponse(@NonNull URLDownload download, int httpStatusCode, @NonNull Map<String, List<String>> headers);
    }

    private static final int DEFAULT_TIMEOUT_MILLISECONDS = 30_000;
    private static final int DEFAULT_MAX_RETRY_COUNT = 2;
    private static final long WATCHDOG_PERIOD_MILLISECONDS = 250;

    private static final ScheduledExecutorService WATCHDOG = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "URLDownload-timeouts");
        thread.setDaemon(true);
        return thread;
    });

    private final URL mUrl;
    @Nullable private final File mFile;

    private RequestMethod mRequestMethod = RequestMethod.GET;
    private final Map<String, String> mRequestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    @Nullable private byte[] mBytesToUpload;
    private int mConnectTimeout = DEFAULT_TIMEOUT_MILLISECONDS;
    private int mReadTimeout = DEFAULT_TIMEOUT_MILLISECONDS;
    private int mCallTimeout = 0;
    private int mMaxRetryCount = DEFAULT_MAX_RETRY_COUNT;
    private boolean mUseCache = true;
    @Nullable private volatile Listener mListener;
    @Nullable private volatile ResponseInterceptor mResponseInterceptor;

    @Nullable private URLDownloadQueue mQueue;

    // State of the current run, cleared by reset() when the download is queued.
    @Nullable private UrlRequest mUrlRequest;
    @Nullable private CronetRequestCompletionListener mCompletionListener;
    private volatile boolean mCanceled;
    private boolean mCompleted;
    private int mRetryCount;
    private long mCallStartNanos;
    private long mAttemptStartNanos;
    private volatile long mLastActivityNanos;
    private volatile boolean mResponseStarted;
    @Nullable private ScheduledFuture<?> mWatchdog;
    @Nullable private IOException mAbortReason;
    private boolean mAbortRetryable;

    private int mHttpStatusCode;
    private Map<String, List<String>> mResponseHeaders = Collections.emptyMap();
    private long mExpectedTotalContentLength = -1;
    private long mReceivedResponseLength;
    private final ByteArrayOutputStream mMemoryBody = new ByteArrayOutputStream();
    @Nullable private OutputStream mFileBody;

    /** A download that keeps the response body in memory. */
    public URLDownload(@NonNull URL url) {
        this(url, null);
    }

    /** A download that writes a 2xx response body to {@code file} (created with its folders). */
    public URLDownload(@NonNull URL url, @Nullable File file) {
        mUrl = url;
        mFile = file;
    }

    /** The URL for a string, or null when the string is not a valid URL. */
    @Nullable
    public static URL getUrlFromString(@Nullable String urlString) {
        if (urlString == null) {
            return null;
        }
        try {
            return new URL(urlString);
        } catch (MalformedURLException e) {
            Log.warn("Invalid URL: " + urlString);
            return null;
        }
    }

    // ---- request settings

    @NonNull
    public URL getUrl() {
        return mUrl;
    }

    /** The file the body is written to, or null for a download to memory. */
    @Nullable
    public File getFile() {
        return mFile;
    }

    @NonNull
    public synchronized RequestMethod getRequestMethod() {
        return mRequestMethod;
    }

    public synchronized void setRequestMethod(@NonNull RequestMethod requestMethod) {
        mRequestMethod = requestMethod;
    }

    /** Sets a request header; a null value removes it. Names are case-insensitive. */
    public synchronized void setRequestHeader(@NonNull String name, @Nullable String value) {
        if (value == null) {
            mRequestHeaders.remove(name);
        } else {
            mRequestHeaders.put(name, value);
        }
    }

    @Nullable
    public synchronized String getRequestHeader(@NonNull String name) {
        return mRequestHeaders.get(name);
    }

    /** A copy of the request headers. */
    @NonNull
    public synchronized Map<String, String> getRequestHeaders() {
        return new LinkedHashMap<>(mRequestHeaders);
    }

    /** The value of the Content-Type request header. */
    @Nullable
    public String getContentType() {
        return getRequestHeader("Content-Type");
    }

    public void setContentType(@Nullable String contentType) {
        setRequestHeader("Content-Type", contentType);
    }

    /** The token of a "Bearer" Authorization header, or null. */
    @Nullable
    public synchronized String getBearerToken() {
        String authorization = mRequestHeaders.get("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            return authorization.substring("Bearer ".length());
        }
        return null;
    }

    /** Sends "Authorization: Bearer token"; null removes the Authorization header. */
    public void setBearerToken(@Nullable String token) {
        setRequestHeader("Authorization", token != null ? "Bearer " + token : null);
    }

    @Nullable
    public synchronized byte[] getBytesToUpload() {
        return mBytesToUpload;
    }

    /** The request body. */
    public synchronized void setBytesToUpload(@Nullable byte[] bytesToUpload) {
        mBytesToUpload = bytesToUpload;
    }

    /** Milliseconds allowed for connecting; 0 means no limit. */
    public synchronized int getConnectTimeout() {
        return mConnectTimeout;
    }

    public synchronized void setConnectTimeout(int connectTimeout) {
        mConnectTimeout = connectTimeout;
    }

    /** Milliseconds allowed between received parts of the response; 0 means no limit. */
    public synchronized int getReadTimeout() {
        return mReadTimeout;
    }

    public synchronized void setReadTimeout(int readTimeout) {
        mReadTimeout = readTimeout;
    }

    /** Milliseconds allowed for the whole download, retries included; 0 means no limit. */
    public synchronized int getCallTimeout() {
        return mCallTimeout;
    }

    public synchronized void setCallTimeout(int callTimeout) {
        mCallTimeout = callTimeout;
    }

    /** How many times a transport failure or time-out is retried. */
    public synchronized int getMaxRetryCount() {
        return mMaxRetryCount;
    }

    public synchronized void setMaxRetryCount(int maxRetryCount) {
        mMaxRetryCount = maxRetryCount;
    }

    /** Whether the engine's HTTP cache may answer or store this request. */
    public synchronized boolean getUseCache() {
        return mUseCache;
    }

    public synchronized void setUseCache(boolean useCache) {
        mUseCache = useCache;
    }

    @Nullable
    public Listener getListener() {
        return mListener;
    }

    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }

    @Nullable
    public ResponseInterceptor getResponseInterceptor() {
        return mResponseInterceptor;
    }

    public void setResponseInterceptor(@Nullable ResponseInterceptor responseInterceptor) {
        mResponseInterceptor = responseInterceptor;
    }

    // ---- response

    /** The HTTP status of the response, 0 before a response has arrived. */
    public synchronized int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    /** The response headers, names case-insensitive. */
    @NonNull
    public synchronized Map<String, List<String>> getResponseHeaders() {
        return mResponseHeaders;
    }

    /** The first value of a response header, or null. */
    @Nullable
    public synchronized String getResponseHeader(@NonNull String name) {
        List<String> values = mResponseHeaders.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** The ETag response header, or null. */
    @Nullable
    public String getEtag() {
        return getResponseHeader("ETag");
    }

    /** The Content-Length of the response, -1 when unknown. */
    public synchronized long getExpectedTotalContentLength() {
        return mExpectedTotalContentLength;
    }

    /** Body bytes received so far in this run. */
    public synchronized long getReceivedResponseLength() {
        return mReceivedResponseLength;
    }

    /** The body kept in memory; empty when nothing was received or the body went to the file. */
    @NonNull
    public synchronized byte[] getDownloadedBytes() {
        return mMemoryBody.toByteArray();
    }

    /** {@link #getDownloadedBytes()} as UTF-8 text. */
    @NonNull
    public String getResponseAsUTF8String() {
        return new String(getDownloadedBytes(), StandardCharsets.UTF_8);
    }

    public boolean isCanceled() {
        return mCanceled;
    }

    // ---- queue side

    void setQueue(@Nullable URLDownloadQueue queue) {
        synchronized (this) {
            mQueue = queue;
        }
    }

    /** Clears the state of a previous run, so that the download can be queued again. */
    public synchronized void reset() {
        stopWatchdog();
        closeFileBody();
        mUrlRequest = null;
        mCompletionListener = null;
        mCanceled = false;
        mCompleted = false;
        mRetryCount = 0;
        mCallStartNanos = 0;
        clearResponse();
    }

    public void notifyListenerOnStart() {
        Listener listener = mListener;
        if (listener != null) {
            UiThreadExecutor.INSTANCE.execute(() -> listener.onStart(this));
        }
    }

    /** Reports the end of this run to the listener; only the first report of a run is passed on. */
    public void notifyListenerOnDownloadComplete(boolean success, @Nullable Exception exception) {
        synchronized (this) {
            if (mCompleted) {
                return;
            }
            mCompleted = true;
            stopWatchdog();
        }
        if (!success) {
            Log.debug("Download failed: " + mUrl + (exception != null ? " - " + exception : ""));
        }
        Listener listener = mListener;
        if (listener != null) {
            UiThreadExecutor.INSTANCE.execute(() -> listener.onCompletion(this, success, exception));
        }
    }

    /**
     * Stops the download. A running request ends through Cronet's cancel callback; a download that
     * has not started is reported at once. Either way the listener hears of it with success false.
     */
    @Override
    public void cancel() {
        UrlRequest request;
        URLDownloadQueue queue;
        CronetRequestCompletionListener completionListener;
        boolean completed;
        synchronized (this) {
            if (mCanceled) {
                return;
            }
            mCanceled = true;
            request = mUrlRequest;
            queue = mQueue;
            completionListener = mCompletionListener;
            completed = mCompleted;
        }
        if (queue != null) {
            queue.cancelDownload(this);
        }
        if (request == null) {
            notifyListenerOnDownloadComplete(false, new CancellationException("Download canceled: " + mUrl));
        } else if (!completed) {
            request.cancel();
        } else if (completionListener != null) {
            // Already finished: its queue may still be waiting to hear that it stopped.
            completionListener.onCancelCompleted(this);
        }
    }

    // ---- Cronet side (used by CronetRequestFactory)

    /** The callback of the next request made for this download. */
    @NonNull
    UrlRequest.Callback newRequestCallback(@NonNull CronetRequestFactory factory, @NonNull CronetRequestCompletionListener completionListener) {
        return new RequestCallback(factory, completionListener);
    }

    /** Called with each request made for this download, before it is started. */
    synchronized void attachRequest(@NonNull UrlRequest request, @NonNull CronetRequestCompletionListener completionListener) {
        mUrlRequest = request;
        mCompletionListener = completionListener;
        long now = System.nanoTime();
        if (mCallStartNanos == 0) {
            mCallStartNanos = now;
        }
        mAttemptStartNanos = now;
        mLastActivityNanos = now;
        mResponseStarted = false;
        stopWatchdog();
        mWatchdog = WATCHDOG.scheduleWithFixedDelay(() -> checkTimeouts(request),
                WATCHDOG_PERIOD_MILLISECONDS, WATCHDOG_PERIOD_MILLISECONDS, TimeUnit.MILLISECONDS);
    }

    private void checkTimeouts(UrlRequest request) {
        String expired = null;
        synchronized (this) {
            if (request != mUrlRequest || mCompleted || mAbortReason != null) {
                return;
            }
            long now = System.nanoTime();
            if (mCallTimeout > 0 && now - mCallStartNanos > TimeUnit.MILLISECONDS.toNanos(mCallTimeout)) {
                expired = "call";
            } else if (!mResponseStarted && mConnectTimeout > 0
                    // Waiting for the first response byte counts as reading, after connecting.
                    && now - mAttemptStartNanos > TimeUnit.MILLISECONDS.toNanos((long) mConnectTimeout + Math.max(mReadTimeout, 0))) {
                expired = "connect";
            } else if (mResponseStarted && mReadTimeout > 0
                    && now - mLastActivityNanos > TimeUnit.MILLISECONDS.toNanos(mReadTimeout)) {
                expired = "read";
            }
            if (expired == null) {
                return;
            }
            // A call time-out ends the download; the others may be retried.
            abort(new SocketTimeoutException(expired + " timed out: " + mUrl), !expired.equals("call"));
        }
        request.cancel();
    }

    private void abort(IOException reason, boolean retryable) {
        mAbortReason = reason;
        mAbortRetryable = retryable;
    }

    private void stopWatchdog() {
        if (mWatchdog != null) {
            mWatchdog.cancel(false);
            mWatchdog = null;
        }
    }

    private void clearResponse() {
        mHttpStatusCode = 0;
        mResponseHeaders = Collections.emptyMap();
        mExpectedTotalContentLength = -1;
        mReceivedResponseLength = 0;
        mMemoryBody.reset();
        mAbortReason = null;
        mAbortRetryable = false;
    }

    private void closeFileBody() {
        if (mFileBody != null) {
            try {
                mFileBody.close();
            } catch (IOException e) {
                Log.warn(e);
            }
            mFileBody = null;
        }
    }

    /** Drops a partly written file, so that a failed download leaves no truncated file behind. */
    private void discardFileBody() {
        if (mFileBody != null) {
            closeFileBody();
            if (mFile != null && !mFile.delete()) {
                Log.warn("Couldn't remove partial download: " + mFile);
            }
        }
    }

    /** Returns true when the body should be read. */
    private boolean handleResponseStarted(UrlResponseInfo info) {
        ResponseInterceptor interceptor;
        synchronized (this) {
            mResponseStarted = true;
            mLastActivityNanos = System.nanoTime();
            mHttpStatusCode = info.getHttpStatusCode();
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : info.getAllHeaders().entrySet()) {
                if (header.getKey() == null) {
                    continue;
                }
                List<String> values = headers.get(header.getKey());
                if (values == null) {
                    values = new ArrayList<>();
                    headers.put(header.getKey(), values);
                }
                values.addAll(header.getValue());
            }
            mResponseHeaders = Collections.unmodifiableMap(headers);
            mExpectedTotalContentLength = parseLength(getResponseHeader("Content-Length"));
            mReceivedResponseLength = 0;
            mMemoryBody.reset();
            interceptor = mResponseInterceptor;
        }
        if (interceptor != null && !interceptor.onResponse(this, info.getHttpStatusCode(), getResponseHeaders())) {
            synchronized (this) {
                abort(new IOException("Response rejected: HTTP " + info.getHttpStatusCode() + " for " + mUrl), false);
            }
            return false;
        }
        synchronized (this) {
            if (mFile != null && mHttpStatusCode / 100 == 2) {
                try {
                    File parent = mFile.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    mFileBody = new FileOutputStream(mFile);
                } catch (IOException e) {
                    abort(e, false);
                    return false;
                }
            }
        }
        return true;
    }

    private static long parseLength(@Nullable String value) {
        if (value == null) {
            return -1;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Returns true when reading should go on. */
    private boolean handleBytes(ByteBuffer buffer) {
        long received;
        long expected;
        synchronized (this) {
            mLastActivityNanos = System.nanoTime();
            int length = buffer.remaining();
            byte[] bytes = new byte[length];
            buffer.get(bytes);
            try {
                if (mFileBody != null) {
                    mFileBody.write(bytes);
                } else {
                    mMemoryBody.write(bytes, 0, length);
                }
            } catch (IOException e) {
                abort(e, false);
                return false;
            }
            mReceivedResponseLength += length;
            received = mReceivedResponseLength;
            expected = mExpectedTotalContentLength;
        }
        Listener listener = mListener;
        if (listener != null) {
            UiThreadExecutor.INSTANCE.execute(() -> listener.onProgress(this, received, expected));
        }
        return true;
    }

    /** Null when the body was stored, else the error that kept it from being stored. */
    @Nullable
    private synchronized IOException finishBody() {
        if (mFileBody == null) {
            // A 2xx response to a file download with an empty body still leaves an (empty) file.
            if (mFile != null && mHttpStatusCode / 100 == 2 && !mFile.exists()) {
                try {
                    File parent = mFile.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    new FileOutputStream(mFile).close();
                } catch (IOException e) {
                    return e;
                }
            }
            return null;
        }
        try {
            mFileBody.close();
            mFileBody = null;
            return null;
        } catch (IOException e) {
            mFileBody = null;
            if (mFile != null && !mFile.delete()) {
                Log.warn("Couldn't remove partial download: " + mFile);
            }
            return e;
        }
    }

    /** Prepares another attempt when the failure allows one; returns false when the download fails. */
    private synchronized boolean prepareRetry(IOException failure, boolean retryable) {
        // A POST is not idempotent: the server may have acted on it before the failure.
        if (!retryable || mCanceled || mRetryCount >= mMaxRetryCount || mRequestMethod == RequestMethod.POST) {
            return false;
        }
        mRetryCount++;
        discardFileBody();
        clearResponse();
        Log.debug("Retrying download (" + mRetryCount + "/" + mMaxRetryCount + ") after " + failure + ": " + mUrl);
        return true;
    }

    /** Turns Cronet's callbacks into the download's state and listener calls. */
    private final class RequestCallback extends UrlRequest.Callback {
        private static final int READ_BUFFER_SIZE = 32 * 1024;

        private final CronetRequestFactory mFactory;
        private final CronetRequestCompletionListener mCompletionListener;

        RequestCallback(CronetRequestFactory factory, CronetRequestCompletionListener completionListener) {
            mFactory = factory;
            mCompletionListener = completionListener;
        }

        @Override
        public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl) {
            synchronized (URLDownload.this) {
                mLastActivityNanos = System.nanoTime();
            }
            request.followRedirect();
        }

        @Override
        public void onResponseStarted(UrlRequest request, UrlResponseInfo info) {
            if (handleResponseStarted(info)) {
                request.read(ByteBuffer.allocateDirect(READ_BUFFER_SIZE));
            } else {
                request.cancel();
            }
        }

        @Override
        public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer byteBuffer) {
            byteBuffer.flip();
            if (handleBytes(byteBuffer)) {
                byteBuffer.clear();
                request.read(byteBuffer);
            } else {
                request.cancel();
            }
        }

        @Override
        public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
            IOException bodyError = finishBody();
            if (bodyError != null) {
                synchronized (URLDownload.this) {
                    discardFileBody();
                }
                finish(false, bodyError);
            } else {
                finish(true, null);
            }
        }

        @Override
        public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException error) {
            boolean retryable = error instanceof NetworkException;
            fail(error, retryable);
        }

        @Override
        public void onCanceled(UrlRequest request, UrlResponseInfo info) {
            IOException reason;
            boolean retryable;
            synchronized (URLDownload.this) {
                reason = mAbortReason;
                retryable = mAbortRetryable;
            }
            if (reason != null && !mCanceled) {
                // Stopped by a time-out, a write error or the response interceptor.
                fail(reason, retryable);
            } else {
                synchronized (URLDownload.this) {
                    discardFileBody();
                }
                finish(false, new CancellationException("Download canceled: " + mUrl));
            }
        }

        private void fail(IOException error, boolean retryable) {
            if (prepareRetry(error, retryable)) {
                try {
                    UrlRequest retry = mFactory.request(URLDownload.this);
                    retry.start();
                    if (mCanceled) {
                        // Canceled before this attempt was attached; its callback reports the cancel.
                        retry.cancel();
                    }
                    return;
                } catch (Exception e) {
                    Log.error(e);
                }
            }
            synchronized (URLDownload.this) {
                discardFileBody();
            }
            finish(false, error);
        }

        private void finish(boolean success, @Nullable Exception exception) {
            notifyListenerOnDownloadComplete(success, exception);
            mCompletionListener.onDownloadCompleted(URLDownload.this);
            if (mCanceled) {
                mCompletionListener.onCancelCompleted(URLDownload.this);
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "URLDownload{" + getRequestMethod() + " " + mUrl + (mFile != null ? " -> " + mFile : "") + "}";
    }
}
