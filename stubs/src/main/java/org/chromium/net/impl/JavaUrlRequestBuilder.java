// Stand-in for the URL request builder of Cronet's fallback (Java) implementation: collects the
// method, headers, cache use and body of a request for JavaUrlRequest.
package org.chromium.net.impl;

import org.chromium.net.ExperimentalUrlRequest;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UrlRequest;

import java.util.ArrayList;
import java.util.AbstractMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Gathers a request's settings in package-visible fields that JavaUrlRequest reads from this
 * builder. Setting an upload data provider makes the method POST when none was set yet. build()
 * then requires a Content-Type header, matched in any letter case.
 */
final class JavaUrlRequestBuilder extends ExperimentalUrlRequest.Builder {
    final JavaCronetEngine engine;
    final String url;
    final UrlRequest.Callback callback;
    final Executor executor;
    String method;
    final List<Map.Entry<String, String>> headers = new ArrayList<>();
    boolean disableCache;
    UploadDataProvider uploadDataProvider;
    Executor uploadDataProviderExecutor;

    JavaUrlRequestBuilder(JavaCronetEngine engine, String url, UrlRequest.Callback callback, Executor executor) {
        if (url == null) {
            throw new NullPointerException("URL is required.");
        }
        if (callback == null) {
            throw new NullPointerException("Callback is required.");
        }
        if (executor == null) {
            throw new NullPointerException("Executor is required.");
        }
        this.engine = engine;
        this.url = url;
        this.callback = callback;
        this.executor = executor;
    }

    @Override
    public ExperimentalUrlRequest.Builder setHttpMethod(String method) {
        if (method == null) {
            throw new NullPointerException("Method is required.");
        }
        this.method = method;
        return this;
    }

    @Override
    public ExperimentalUrlRequest.Builder addHeader(String header, String value) {
        if (header == null) {
            throw new NullPointerException("Invalid header name.");
        }
        if (value == null) {
            throw new NullPointerException("Invalid header value.");
        }
        if ("Accept-Encoding".equalsIgnoreCase(header)) {
            // As in Cronet: the engine decides the content encodings itself.
            return this;
        }
        headers.add(new AbstractMap.SimpleImmutableEntry<>(header, value));
        return this;
    }

    @Override
    public ExperimentalUrlRequest.Builder disableCache() {
        disableCache = true;
        return this;
    }

    @Override
    public ExperimentalUrlRequest.Builder setPriority(int priority) {
        // Requests run on their own threads; there is no shared socket pool to order.
        return this;
    }

    @Override
    public ExperimentalUrlRequest.Builder setUploadDataProvider(UploadDataProvider uploadDataProvider, Executor executor) {
        if (uploadDataProvider == null) {
            throw new NullPointerException("Invalid UploadDataProvider.");
        }
        if (executor == null) {
            throw new NullPointerException("Invalid UploadDataProvider Executor.");
        }
        if (method == null) {
            method = "POST";
        }
        this.uploadDataProvider = uploadDataProvider;
        this.uploadDataProviderExecutor = executor;
        return this;
    }

    @Override
    public ExperimentalUrlRequest.Builder allowDirectExecutor() {
        return this;
    }

    @Override
    public ExperimentalUrlRequest build() {
        boolean hasContentType = false;
        for (Map.Entry<String, String> header : headers) {
            if ("Content-Type".equalsIgnoreCase(header.getKey())) {
                hasContentType = true;
            }
        }
        if (uploadDataProvider != null && !hasContentType) {
            throw new IllegalArgumentException("Requests with upload data must have a Content-Type.");
        }
        return new JavaUrlRequest(this);
    }
}
