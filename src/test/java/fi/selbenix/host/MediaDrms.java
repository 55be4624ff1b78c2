package fi.selbenix.host;

import android.media.MediaDrm;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the phone's DRM module behind {@link MediaDrm} (native in Android; Robolectric has none): a session
 * opens with a new id, its properties have plain values, and a key request's challenge is the content's init data (its pssh data), with no licence
 * URL of the module's own, so the player asks the licence server the content names. No licence is ever applied:
 * the stand-in licence server refuses. Registered in robolectric.properties.
 */
@Implements(MediaDrm.class)
public class MediaDrms {
    private static final AtomicInteger SESSIONS = new AtomicInteger();

    @Implementation
    protected byte[] openSessionNative(int level) {
        return ("session-" + SESSIONS.incrementAndGet()).getBytes();
    }

    /** The module's version, vendor, ...: one plain value for each property. */
    @Implementation
    protected String getPropertyString(String name) {
        return name.equals(MediaDrm.PROPERTY_VERSION) ? "1.0" : "host";
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(
            byte[] scope, byte[] init, String mimeType, int keyType, HashMap<String, String> optionalParameters) {
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", init == null ? new byte[0] : init);
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }
}
