// Stand-in for the builder delegate of Cronet's fallback (Java) implementation: keeps the settings
// that CronetEngine.Builder passes on and builds a JavaCronetEngine from them.
package org.chromium.net.impl;

import android.content.Context;

import org.chromium.net.ApiVersion;
import org.chromium.net.CronetEngine;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ICronetEngineBuilder;

import java.io.File;
import java.util.Date;
import java.util.Set;

/**
 * Keeps only the user agent, the storage path and the cache settings, and accepts and ignores
 * every other option. Only the disk cache mode gives the engine a JavaHttpCache, which is kept in
 * an http-cache folder under the storage path.
 */
final class JavaCronetEngineBuilder extends ICronetEngineBuilder {
    private final Context mContext;
    private String mUserAgent;
    private String mStoragePath;
    private int mHttpCacheMode = CronetEngine.Builder.HTTP_CACHE_DISABLED;
    private long mHttpCacheMaxSize;

    JavaCronetEngineBuilder(Context context) {
        mContext = context;
    }

    @Override
    public ICronetEngineBuilder addPublicKeyPins(String hostName, Set<byte[]> pinsSha256, boolean includeSubdomains, Date expirationDate) {
        // Pins need Chromium's certificate verifier; HttpURLConnection checks the certificate chain only.
        return this;
    }

    @Override
    public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) {
        // No QUIC: every request goes over HTTP/1.1.
        return this;
    }

    @Override
    public ICronetEngineBuilder enableHttp2(boolean value) {
        return this;
    }

    @Override
    public ICronetEngineBuilder enableHttpCache(int cacheMode, long maxSize) {
        mHttpCacheMode = cacheMode;
        mHttpCacheMaxSize = maxSize;
        return this;
    }

    @Override
    public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) {
        return this;
    }

    @Override
    public ICronetEngineBuilder enableQuic(boolean value) {
        return this;
    }

    @Override
    public ICronetEngineBuilder enableSdch(boolean value) {
        return this;
    }

    @Override
    public ICronetEngineBuilder setExperimentalOptions(String options) {
        return this;
    }

    @Override
    public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) {
        // Nothing native to load.
        return this;
    }

    @Override
    public ICronetEngineBuilder setStoragePath(String value) {
        if (!new File(value).isDirectory()) {
            throw new IllegalArgumentException("Storage path must be set to existing directory");
        }
        mStoragePath = value;
        return this;
    }

    @Override
    public ICronetEngineBuilder setUserAgent(String userAgent) {
        mUserAgent = userAgent;
        return this;
    }

    @Override
    public String getDefaultUserAgent() {
        return "Cronet/" + ApiVersion.getCronetVersion() + " (JVM stand-in; " + mContext.getPackageName() + ")";
    }

    @Override
    public ExperimentalCronetEngine build() {
        if (mHttpCacheMode == CronetEngine.Builder.HTTP_CACHE_DISK && mStoragePath == null) {
            throw new IllegalArgumentException("Storage path must be set");
        }
        JavaHttpCache cache = null;
        // The in-memory cache mode is not kept: requests then always go to the network.
        if (mHttpCacheMode == CronetEngine.Builder.HTTP_CACHE_DISK) {
            cache = new JavaHttpCache(new File(mStoragePath, "http-cache"), mHttpCacheMaxSize);
        }
        return new JavaCronetEngine(mUserAgent != null ? mUserAgent : getDefaultUserAgent(), cache);
    }
}
