package fi.selbenix.richiefetch.manifest;

/**
 * One file of a manifest: where it is downloaded from, where it goes under the destination dir,
 * the id of its content (files with the same hash id have the same bytes) and its size in bytes
 * (zero or less when unknown).
 */
public class ManifestFile {

    private final String mRemoteUrl;
    private final String mRelativePath;
    private final String mHashId;
    private final long mSize;
    private final int mFlags;

    public ManifestFile(String aRemoteUrl, String aRelativePath, String aHashId, long aSize, int aFlags) {
        mRemoteUrl = aRemoteUrl;
        mRelativePath = aRelativePath;
        mHashId = aHashId;
        mSize = aSize;
        mFlags = aFlags;
    }

    public String getRemoteUrl() {
        return mRemoteUrl;
    }

    public String getRelativePath() {
        return mRelativePath;
    }

    public String getHashId() {
        return mHashId;
    }

    public long getSize() {
        return mSize;
    }
}
