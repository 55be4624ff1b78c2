package fi.selbenix.richiefetch.download;

/**
 * Hears of one file download. Status codes are HTTP statuses, 0 when there was no HTTP response
 * and -1 when no request could be made.
 */
public interface FileDownloadListener {
    void onStart(IFileDownload aDownload);

    void onDownloadProgress(IFileDownload aDownload, long aByteCountReceived, long aExpectedByteCount);

    void onFailedDownload(IFileDownload aDownload, int aStatusCode, Exception aError);

    /**
     * @param aPath the absolute path of the downloaded file
     */
    void onSucceedDownloadToPath(IFileDownload aDownload, String aPath, int aStatusCode);
}
