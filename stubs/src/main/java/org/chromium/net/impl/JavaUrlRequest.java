// Stand-in for the URL request of Cronet's fallback (Java) implementation: one HTTP exchange made
// with java.net.HttpURLConnection on the engine's threads. It follows Cronet's contract: start()
// once; onRedirectReceived waits for followRedirect(); onResponseStarted and each onReadCompleted
// wait for the next read(); exactly one of onSucceeded, onFailed and onCanceled ends the request;
// every callback runs on the caller's executor. Bodies are decoded (gzip, deflate) as Cronet does,
// and GET responses go through the engine's HTTP cache when it has one.
package org.chromium.net.impl;

import org.chromium.net.CronetException;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataSink;
import org.chromium.net.UrlRequest;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

final class JavaUrlRequest extends ExperimentalUrlRequest {
    private static final Logger LOG = Logger.getLogger("JavaUrlRequest");
    private static final int CONNECT_TIMEOUT_MILLISECONDS = 60_000;
    private static final int READ_TIMEOUT_MILLISECONDS = 5 * 60_000;
    private static final long UPLOAD_STEP_TIMEOUT_SECONDS = 60;
    /**
     * The request fails once the URL chain would pass 17 entries, which allows 16 redirects;
     * Chromium's network stack behind Cronet allows 20.
     */
    private static final int MAX_REDIRECTS = 16;

    private enum State {
        NOT_STARTED,
        STARTED,
        REDIRECT_RECEIVED,
        AWAITING_READ,
        READING,
        DONE
    }

    private interface CallbackCall {
        void run() throws Exception;
    }

    private final JavaCronetEngine mEngine;
    private final UrlRequest.Callback mCallback;
    private final Executor mExecutor;
    private final List<Map.Entry<String, String>> mHeaders;
    private final boolean mDisableCache;
    private final UploadDataProvider mUploadDataProvider;
    private final Executor mUploadExecutor;

    private final Object mLock = new Object();
    private State mState = State.NOT_STARTED;
    private boolean mCountedAsActive;
    private String mMethod;
    private String mCurrentUrl;
    private final List<String> mUrlChain = new ArrayList<>();
    private byte[] mUploadBody;
    private boolean mSendBody;
    private HttpURLConnection mConnection;
    private InputStream mBody;
    private JavaUrlResponseInfo mResponseInfo;
    private String mPendingRedirectUrl;
    private int mPendingRedirectStatus;

    JavaUrlRequest(JavaUrlRequestBuilder builder) {
        mEngine = builder.engine;
        mCallback = builder.callback;
        mExecutor = builder.executor;
        mHeaders = new ArrayList<>(builder.headers);
        mDisableCache = builder.disableCache;
        mUploadDataProvider = builder.uploadDataProvider;
        mUploadExecutor = builder.uploadDataProviderExecutor;
        mMethod = builder.method != null ? builder.method : "GET";
        mCurrentUrl = builder.url;
        mSendBody = mUploadDataProvider != null;
    }

    // ---- UrlRequest

    @Override
    public void start() {
        synchronized (mLock) {
            if (mState != State.NOT_STARTED) {
                throw new IllegalStateException("Request is already started.");
            }
            mEngine.onRequestStarted();
            mCountedAsActive = true;
            mState = State.STARTED;
        }
        mUrlChain.add(mCurrentUrl);
        onNetworkThread(this::fetch);
    }

    @Override
    public void followRedirect() {
        synchronized (mLock) {
            if (mState != State.REDIRECT_RECEIVED) {
                throw new IllegalStateException("No redirect to follow.");
            }
            mState = State.STARTED;
            // As browsers do: 303, and 301/302 after a POST, continue as a GET without the body.
            if (mPendingRedirectStatus == 303 && !"HEAD".equals(mMethod)
                    || (mPendingRedirectStatus == 301 || mPendingRedirectStatus == 302) && "POST".equals(mMethod)) {
                mMethod = "GET";
                mSendBody = false;
            }
            mCurrentUrl = mPendingRedirectUrl;
            mUrlChain.add(mCurrentUrl);
        }
        onNetworkThread(this::fetch);
    }

    @Override
    public void read(ByteBuffer buffer) {
        if (!buffer.isDirect()) {
            throw new IllegalArgumentException("byteBuffer must be a direct ByteBuffer.");
        }
        if (!buffer.hasRemaining()) {
            throw new IllegalArgumentException("ByteBuffer is already full.");
        }
        synchronized (mLock) {
            if (mState != State.AWAITING_READ) {
                throw new IllegalStateException("Unexpected read attempt.");
            }
            mState = State.READING;
        }
        onNetworkThread(() -> readBody(buffer));
    }

    @Override
    public void cancel() {
        HttpURLConnection connection;
        synchronized (mLock) {
            if (mState == State.DONE) {
                return;
            }
            connection = mConnection;
        }
        finish(() -> mCallback.onCanceled(this, mResponseInfo));
        if (connection != null) {
            // Unblocks a network thread waiting on the socket; its error is then ignored.
            connection.disconnect();
        }
    }

    @Override
    public boolean isDone() {
        synchronized (mLock) {
            return mState == State.DONE;
        }
    }

    @Override
    public void getStatus(UrlRequest.StatusListener listener) {
        int status;
        synchronized (mLock) {
            switch (mState) {
                case NOT_STARTED:
                case REDIRECT_RECEIVED:
                case AWAITING_READ:
                    status = UrlRequest.Status.IDLE;
                    break;
                case STARTED:
                    status = UrlRequest.Status.WAITING_FOR_RESPONSE;
                    break;
                case READING:
                    status = UrlRequest.Status.READING_RESPONSE;
                    break;
                default:
                    status = UrlRequest.Status.INVALID;
                    break;
            }
        }
        mExecutor.execute(() -> listener.onStatus(status));
    }

    // ---- network thread

    private interface NetworkTask {
        void run() throws IOException;
    }

    private void onNetworkThread(NetworkTask task) {
        try {
            mEngine.networkExecutor().execute(() -> {
                try {
                    task.run();
                } catch (IOException e) {
                    failWith(new JavaCronetExceptions.JavaNetworkException("Exception in request to " + mCurrentUrl + ": " + e, e));
                } catch (RuntimeException e) {
                    failWith(new JavaCronetExceptions.JavaNetworkException("Exception in request to " + mCurrentUrl + ": " + e, new IOException(e)));
                }
            });
        } catch (RejectedExecutionException e) {
            failWith(new JavaCronetExceptions.JavaNetworkException("Engine is shut down", new IOException(e)));
        }
    }

    private boolean hasHeader(String name) {
        for (Map.Entry<String, String> header : mHeaders) {
            if (header.getKey().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private boolean usesCache() {
        if (mEngine.httpCache() == null || mDisableCache || !"GET".equals(mMethod)) {
            return false;
        }
        // A request that makes itself conditional or refuses cached answers handles caching itself.
        if (hasHeader("If-None-Match") || hasHeader("If-Modified-Since") || hasHeader("Range")) {
            return false;
        }
        for (Map.Entry<String, String> header : mHeaders) {
            if (header.getKey().equalsIgnoreCase("Cache-Control") && header.getValue().toLowerCase(Locale.US).contains("no-cache")) {
                return false;
            }
        }
        return true;
    }

    private void fetch() throws IOException {
        if (mUrlChain.size() > MAX_REDIRECTS + 1) {
            throw new IOException("Too many redirects");
        }
        boolean usesCache = usesCache();
        JavaHttpCache cache = mEngine.httpCache();
        JavaHttpCache.Entry cached = usesCache ? cache.get(mCurrentUrl) : null;
        if (cached != null && cached.isFresh()) {
            respondFromCache(cached);
            return;
        }

        URLConnection urlConnection;
        try {
            urlConnection = new URL(mCurrentUrl).openConnection();
        } catch (MalformedURLException e) {
            throw new IOException("Invalid URL: " + mCurrentUrl, e);
        }
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + mCurrentUrl);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        synchronized (mLock) {
            if (mState == State.DONE) {
                return;
            }
            mConnection = connection;
        }
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLISECONDS);
        connection.setReadTimeout(READ_TIMEOUT_MILLISECONDS);
        connection.setRequestMethod(mMethod);
        for (Map.Entry<String, String> header : mHeaders) {
            connection.addRequestProperty(header.getKey(), header.getValue());
        }
        if (!hasHeader("User-Agent")) {
            connection.setRequestProperty("User-Agent", mEngine.userAgent());
        }
        // Only gzip and deflate are asked for and decoded here; Cronet can also decode brotli when
        // the engine enables it.
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
        boolean revalidating = cached != null && cached.addValidators(connection);

        byte[] body = mSendBody ? uploadBody() : null;
        if (body != null || "POST".equals(mMethod) || "PUT".equals(mMethod)) {
            byte[] bytes = body != null ? body : new byte[0];
            connection.setDoOutput(true);
            // A body of unknown length (getLength below zero) is buffered first and then sent with
            // a fixed Content-Length, where Cronet sends such an upload chunked.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
        }

        int status = connection.getResponseCode();
        String statusText = connection.getResponseMessage();
        List<Map.Entry<String, String>> headers = new ArrayList<>();
        for (int i = 0; ; i++) {
            String value = connection.getHeaderField(i);
            if (value == null) {
                break;
            }
            String name = connection.getHeaderFieldKey(i);
            if (name != null) {
                headers.add(new AbstractMap.SimpleImmutableEntry<>(name, value));
            }
        }

        if (revalidating && status == HttpURLConnection.HTTP_NOT_MODIFIED) {
            connection.disconnect();
            respondFromCache(cached.refreshed(headers));
            return;
        }

        String location = JavaHttpCache.header(headers, "Location");
        if (location != null && (status == 301 || status == 302 || status == 303 || status == 307 || status == 308)) {
            String newUrl = new URL(new URL(mCurrentUrl), location).toString();
            JavaUrlResponseInfo info = new JavaUrlResponseInfo(mUrlChain, status, statusText, headers, false);
            connection.disconnect();
            synchronized (mLock) {
                if (mState != State.STARTED) {
                    return;
                }
                mState = State.REDIRECT_RECEIVED;
                mPendingRedirectUrl = newUrl;
                mPendingRedirectStatus = status;
                mResponseInfo = info;
            }
            deliver(() -> mCallback.onRedirectReceived(this, info, newUrl));
            return;
        }

        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (stream == null) {
            stream = new java.io.ByteArrayInputStream(new byte[0]);
        }
        String encoding = JavaHttpCache.header(headers, "Content-Encoding");
        if (encoding != null && encoding.trim().equalsIgnoreCase("gzip")) {
            stream = new GZIPInputStream(stream);
        } else if (encoding != null && encoding.trim().equalsIgnoreCase("deflate")) {
            stream = new InflaterInputStream(stream);
        }
        if (usesCache && JavaHttpCache.isStorable(status, headers)) {
            stream = cache.store(mCurrentUrl, status, statusText, withoutEncodingHeaders(headers), stream);
        }
        startResponse(new JavaUrlResponseInfo(mUrlChain, status, statusText, headers, false), stream);
    }

    /** The stored copy is decoded, so its headers no longer describe an encoding or length. */
    private static List<Map.Entry<String, String>> withoutEncodingHeaders(List<Map.Entry<String, String>> headers) {
        List<Map.Entry<String, String>> result = new ArrayList<>();
        for (Map.Entry<String, String> header : headers) {
            if (!header.getKey().equalsIgnoreCase("Content-Encoding") && !header.getKey().equalsIgnoreCase("Content-Length")) {
                result.add(header);
            }
        }
        return result;
    }

    private void respondFromCache(JavaHttpCache.Entry entry) throws IOException {
        startResponse(new JavaUrlResponseInfo(mUrlChain, entry.statusCode, entry.statusText, entry.headers, true),
                new FileInputStream(entry.body));
    }

    private void startResponse(JavaUrlResponseInfo info, InputStream body) {
        synchronized (mLock) {
            if (mState != State.STARTED) {
                closeQuietly(body);
                return;
            }
            mState = State.AWAITING_READ;
            mResponseInfo = info;
            mBody = body;
        }
        deliver(() -> mCallback.onResponseStarted(this, info));
    }

    private void readBody(ByteBuffer buffer) throws IOException {
        InputStream body;
        synchronized (mLock) {
            if (mState != State.READING) {
                return;
            }
            body = mBody;
        }
        byte[] bytes = new byte[buffer.remaining()];
        int count = body.read(bytes);
        JavaUrlResponseInfo info = mResponseInfo;
        if (count == -1) {
            finish(() -> mCallback.onSucceeded(this, info));
            return;
        }
        info.addReceivedBytes(count);
        synchronized (mLock) {
            if (mState != State.READING) {
                return;
            }
            buffer.put(bytes, 0, count);
            mState = State.AWAITING_READ;
        }
        deliver(() -> mCallback.onReadCompleted(this, info, buffer));
    }

    /** Reads the whole body from the upload data provider, on the provider's executor. */
    private byte[] uploadBody() throws IOException {
        // The whole upload is read into memory once and resent from that copy after a redirect, so
        // the provider's rewind is never called here, unlike Cronet, which rewinds the provider
        // when a redirect makes it send the body again.
        if (mUploadBody != null) {
            return mUploadBody;
        }
        UploadStep lengthStep = new UploadStep();
        long[] length = new long[1];
        runOnUploadExecutor(() -> {
            length[0] = mUploadDataProvider.getLength();
            lengthStep.mLatch.countDown();
        }, lengthStep);
        lengthStep.await();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while (length[0] < 0 || output.size() < length[0]) {
            UploadStep step = new UploadStep();
            ByteBuffer chunk = ByteBuffer.allocateDirect(16 * 1024);
            runOnUploadExecutor(() -> mUploadDataProvider.read(step, chunk), step);
            step.await();
            chunk.flip();
            byte[] bytes = new byte[chunk.remaining()];
            chunk.get(bytes);
            output.write(bytes);
            if (step.mFinalChunk) {
                break;
            }
        }
        if (length[0] >= 0 && output.size() != length[0]) {
            throw new IOException("Read upload data length " + output.size() + " differs from expected length " + length[0]);
        }
        mUploadBody = output.toByteArray();
        return mUploadBody;
    }

    private interface UploadAction {
        void run() throws IOException;
    }

    private void runOnUploadExecutor(UploadAction action, UploadStep step) {
        try {
            mUploadExecutor.execute(() -> {
                try {
                    action.run();
                } catch (Exception e) {
                    step.onReadError(e);
                }
            });
        } catch (RejectedExecutionException e) {
            step.onReadError(e);
        }
    }

    /** The sink of one call to the upload data provider. */
    private static final class UploadStep extends UploadDataSink {
        final CountDownLatch mLatch = new CountDownLatch(1);
        volatile boolean mFinalChunk;
        volatile Exception mError;

        @Override
        public void onReadSucceeded(boolean finalChunk) {
            mFinalChunk = finalChunk;
            mLatch.countDown();
        }

        @Override
        public void onReadError(Exception exception) {
            mError = exception;
            mLatch.countDown();
        }

        @Override
        public void onRewindSucceeded() {
            mLatch.countDown();
        }

        @Override
        public void onRewindError(Exception exception) {
            onReadError(exception);
        }

        void await() throws IOException {
            try {
                if (!mLatch.await(UPLOAD_STEP_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    throw new IOException("Upload data provider did not answer");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while reading upload data", e);
            }
            if (mError != null) {
                throw new IOException("Exception received from UploadDataProvider", mError);
            }
        }
    }

    // ---- callbacks

    /** Runs a non-final callback on the caller's executor, unless the request ended meanwhile. */
    private void deliver(CallbackCall call) {
        try {
            mExecutor.execute(() -> {
                if (isDone()) {
                    return;
                }
                try {
                    call.run();
                } catch (Exception e) {
                    onCallbackException(e);
                }
            });
        } catch (RejectedExecutionException e) {
            failWith(new JavaCronetExceptions.JavaNetworkException("Exception posting task to executor", new IOException(e)));
        }
    }

    private void onCallbackException(Exception e) {
        HttpURLConnection connection;
        synchronized (mLock) {
            connection = mConnection;
        }
        failWith(new JavaCronetExceptions.JavaCallbackException("Exception received from UrlRequest.Callback", e));
        if (connection != null) {
            connection.disconnect();
        }
    }

    private void failWith(CronetException error) {
        finish(() -> mCallback.onFailed(this, mResponseInfo, error));
    }

    /** Ends the request with one final callback; later endings are ignored. */
    private void finish(CallbackCall finalCall) {
        InputStream body;
        boolean countedAsActive;
        synchronized (mLock) {
            if (mState == State.DONE) {
                return;
            }
            mState = State.DONE;
            body = mBody;
            mBody = null;
            countedAsActive = mCountedAsActive;
        }
        closeQuietly(body);
        if (mUploadDataProvider != null) {
            try {
                mUploadExecutor.execute(() -> {
                    try {
                        mUploadDataProvider.close();
                    } catch (IOException e) {
                        LOG.log(Level.WARNING, "Failed to close upload data provider", e);
                    }
                });
            } catch (RejectedExecutionException e) {
                LOG.log(Level.WARNING, "Failed to close upload data provider", e);
            }
        }
        if (countedAsActive) {
            mEngine.onRequestDone();
        }
        try {
            mExecutor.execute(() -> {
                try {
                    finalCall.run();
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, "Exception in final callback of request to " + mCurrentUrl, e);
                }
            });
        } catch (RejectedExecutionException e) {
            LOG.log(Level.SEVERE, "Final callback of request to " + mCurrentUrl + " was not delivered", e);
        }
    }

    private static void closeQuietly(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException ignored) {
            // The request is over; nothing reads this stream again.
        }
    }
}
