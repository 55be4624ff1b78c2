// Stand-in for Cronet's fallback provider (org.chromium.net.impl.JavaCronetProvider, from the
// cronet-fallback artifact, which is not served): CronetProvider.getAllProviders finds this class by
// that name, so CronetEngine.Builder(context) builds a JavaCronetEngine, a small Cronet engine for
// the JVM that does real HTTP with java.net.HttpURLConnection.
package org.chromium.net.impl;

import android.content.Context;

import org.chromium.net.ApiVersion;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetProvider;
import org.chromium.net.ExperimentalCronetEngine;

public class JavaCronetProvider extends CronetProvider {

    public JavaCronetProvider(Context context) {
        super(context);
    }

    @Override
    public CronetEngine.Builder createBuilder() {
        return new ExperimentalCronetEngine.Builder(new JavaCronetEngineBuilder(mContext));
    }

    @Override
    public String getName() {
        return CronetProvider.PROVIDER_NAME_FALLBACK;
    }

    @Override
    public String getVersion() {
        return ApiVersion.getCronetVersion();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
