// Stand-in for the engine of Cronet's fallback (Java) implementation: a CronetEngine for the JVM
// whose requests are made with java.net.HttpURLConnection on the engine's own threads, with
// callbacks on the executor the caller gives. Only URL requests are supported.
package org.chromium.net.impl;

import org.chromium.net.ApiVersion;
import org.chromium.net.BidirectionalStream;
import org.chromium.net.ExperimentalBidirectionalStream;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.UrlRequest;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandlerFactory;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs URL requests through HttpURLConnection on a per-engine pool of daemon threads and counts
 * the active ones. Shutdown is refused while any request is active. Bidirectional streams and URL
 * stream handler factories throw UnsupportedOperationException.
 */
final class JavaCronetEngine extends ExperimentalCronetEngine {
    private static final AtomicInteger ENGINE_COUNT = new AtomicInteger();

    private final String mUserAgent;
    private final JavaHttpCache mHttpCache;
    private final ExecutorService mNetworkExecutor;
    private final AtomicInteger mActiveRequests = new AtomicInteger();
    private volatile boolean mShutdown;

    JavaCronetEngine(String userAgent, JavaHttpCache httpCache) {
        mUserAgent = userAgent;
        mHttpCache = httpCache;
        int engineNumber = ENGINE_COUNT.incrementAndGet();
        AtomicInteger threadCount = new AtomicInteger();
        mNetworkExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "JavaCronetEngine-" + engineNumber + "-" + threadCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    String userAgent() {
        return mUserAgent;
    }

    JavaHttpCache httpCache() {
        return mHttpCache;
    }

    ExecutorService networkExecutor() {
        return mNetworkExecutor;
    }

    void onRequestStarted() {
        if (mShutdown) {
            throw new IllegalStateException("Engine is shut down.");
        }
        mActiveRequests.incrementAndGet();
    }

    void onRequestDone() {
        mActiveRequests.decrementAndGet();
    }

    @Override
    public ExperimentalUrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, java.util.concurrent.Executor executor) {
        if (mShutdown) {
            throw new IllegalStateException("Engine is shut down.");
        }
        return new JavaUrlRequestBuilder(this, url, callback, executor);
    }

    @Override
    public ExperimentalBidirectionalStream.Builder newBidirectionalStreamBuilder(String url, BidirectionalStream.Callback callback, java.util.concurrent.Executor executor) {
        throw new UnsupportedOperationException("Bidirectional streams are not supported by the JVM stand-in engine");
    }

    @Override
    public String getVersionString() {
        return "Cronet/" + ApiVersion.getCronetVersionWithLastChange() + "@JVM-stand-in";
    }

    @Override
    public void shutdown() {
        if (mActiveRequests.get() > 0) {
            throw new IllegalStateException("Cannot shutdown with running requests.");
        }
        mShutdown = true;
        mNetworkExecutor.shutdown();
    }

    @Override
    public int getActiveRequestCount() {
        return mActiveRequests.get();
    }

    @Override
    public void startNetLogToFile(String fileName, boolean logAll) {
        // No net log in the stand-in.
    }

    @Override
    public void stopNetLog() {
    }

    @Override
    public byte[] getGlobalMetricsDeltas() {
        return new byte[0];
    }

    @Override
    public URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }

    @Override
    public URLStreamHandlerFactory createURLStreamHandlerFactory() {
        throw new UnsupportedOperationException("URL stream handlers are not supported by the JVM stand-in engine");
    }
}
