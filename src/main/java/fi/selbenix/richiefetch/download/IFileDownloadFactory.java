package fi.selbenix.richiefetch.download;

/**
 * Makes downloads of a URL into a file.
 */
public interface IFileDownloadFactory {
    /**
     * @param aPath        the absolute path the file is written to
     * @param aPrioritized whether the download goes before the already queued ones
     */
    IFileDownload getFileDownload(String aUrl, String aPath, boolean aPrioritized);
}
