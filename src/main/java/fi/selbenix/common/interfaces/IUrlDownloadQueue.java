package fi.selbenix.common.interfaces;

import fi.selbenix.common.urldownload.URLDownload;

/**
 * A queue that runs URL downloads. Downloads are made with the queue's {@link UrlDownloadFactory}
 * and reported through each download's listener.
 */
public interface IUrlDownloadQueue {
    /** Adds the download to the end of the queue. Returns at once. */
    void queueDownload(URLDownload download);

    /** Adds the download to the front of the queue when {@code prioritize} is true, else to the end. */
    void queueDownload(URLDownload download, boolean prioritize);

    /** Cancels every queued and running download. */
    void cancelAllDownloads();

    /** Cancels the queued downloads with the same URL and puts this one first in the queue. */
    void prioritizeDownloadWithCancellationOfPreviousInstances(URLDownload download);

    /** How many downloads may run at the same time. */
    void setMaxConcurrentDownloads(int maxConcurrentDownloads);

    UrlDownloadFactory getUrlDownloadFactory();
}
