// Stand-in for the UrlResponseInfo of Cronet's fallback (Java) implementation: the status, headers
// and URL chain of a response received by JavaUrlRequest.
package org.chromium.net.impl;

import org.chromium.net.UrlResponseInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds a response's URL chain, status, headers and cache flag as unmodifiable copies taken at
 * construction. The received byte count is the one value that changes, raised by addReceivedBytes
 * and read through getReceivedByteCount.
 */
final class JavaUrlResponseInfo extends UrlResponseInfo {
    private final List<String> mUrlChain;
    private final int mHttpStatusCode;
    private final String mHttpStatusText;
    private final List<Map.Entry<String, String>> mHeaders;
    private final boolean mWasCached;
    private volatile long mReceivedByteCount;

    JavaUrlResponseInfo(List<String> urlChain, int httpStatusCode, String httpStatusText,
                        List<Map.Entry<String, String>> headers, boolean wasCached) {
        mUrlChain = Collections.unmodifiableList(new ArrayList<>(urlChain));
        mHttpStatusCode = httpStatusCode;
        mHttpStatusText = httpStatusText != null ? httpStatusText : "";
        mHeaders = Collections.unmodifiableList(new ArrayList<>(headers));
        mWasCached = wasCached;
    }

    void addReceivedBytes(long count) {
        mReceivedByteCount += count;
    }

    @Override
    public String getUrl() {
        return mUrlChain.get(mUrlChain.size() - 1);
    }

    @Override
    public List<String> getUrlChain() {
        return mUrlChain;
    }

    @Override
    public int getHttpStatusCode() {
        return mHttpStatusCode;
    }

    @Override
    public String getHttpStatusText() {
        return mHttpStatusText;
    }

    @Override
    public List<Map.Entry<String, String>> getAllHeadersAsList() {
        return mHeaders;
    }

    @Override
    public Map<String, List<String>> getAllHeaders() {
        Map<String, List<String>> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, String> header : mHeaders) {
            map.computeIfAbsent(header.getKey(), key -> new ArrayList<>()).add(header.getValue());
        }
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        return Collections.unmodifiableMap(map);
    }

    @Override
    public boolean wasCached() {
        return mWasCached;
    }

    @Override
    public String getNegotiatedProtocol() {
        return "http/1.1";
    }

    @Override
    public String getProxyServer() {
        return ":0";
    }

    @Override
    public long getReceivedByteCount() {
        return mReceivedByteCount;
    }
}
