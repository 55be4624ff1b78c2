package fi.selbenix.richiefetch.download;

/**
 * Makes downloads of one manifest file into an absolute path.
 */
public interface IManifestFileDownloadFactory {
    /**
     * @param aExpectedSize the size in bytes, zero or less when unknown
     * @param aRelativePath the absolute path the file ends up at
     */
    IFileDownload getFileDownload(String aRemoteUrl, String aHashId, long aExpectedSize, String aRelativePath, boolean aPrioritized);
}
