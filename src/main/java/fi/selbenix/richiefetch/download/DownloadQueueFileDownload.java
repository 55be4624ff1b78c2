/*
 * Hands a URL fetch to a shared download queue and turns its callbacks into FileDownloadListener
 * calls. start builds the URLDownload, sets its timeouts, attaches a listener and then queues it.
 * cancel may race start: the cancelled flag is checked by every callback, and mDownload is
 * published under the object's lock so that the two calls agree.
 */
package fi.selbenix.richiefetch.download;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Downloads a URL into a file on a URL download queue. Only a 2xx response counts as success; any
 * other response fails with its status, and a transport failure with status 0. A URL that cannot be
 * parsed fails with status -1.
 */
public class DownloadQueueFileDownload implements IFileDownload {

    private final String mUrl;
    private final int mTimeoutSeconds;
    private final String mPath;
    private final IUrlDownloadQueue mDownloadQueue;
    private final boolean mPrioritized;
    private URLDownload mDownload;
    /**
     * Volatile because the callbacks read it without taking the lock.
     */
    private volatile boolean mIsCancelled;

    public DownloadQueueFileDownload(String aUrl, int aTimeoutSeconds, String aPath, IUrlDownloadQueue aDownloadQueue, boolean aPrioritized) {
        mUrl = aUrl;
        mTimeoutSeconds = aTimeoutSeconds;
        mPath = aPath;
        mDownloadQueue = aDownloadQueue;
        mPrioritized = aPrioritized;
    }

    @Override
    public void start(@NonNull FileDownloadListener aCallback) {
        URL url = URLDownload.getUrlFromString(mUrl);
        if (url == null) {
            // This failure is reported inside start, before anything is queued, so onStart is
            // never called for it.
            aCallback.onFailedDownload(this, -1, new MalformedURLException("Invalid URL: " + mUrl));
            return;
        }
        URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToFile(url, new File(mPath));
        // The timeout is kept in seconds but set in milliseconds; for example, 30 becomes 30000.
        download.setConnectTimeout(mTimeoutSeconds * 1000);
        download.setReadTimeout(mTimeoutSeconds * 1000);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onStart(@NonNull URLDownload aDownload) {
                if (!mIsCancelled) {
                    aCallback.onStart(DownloadQueueFileDownload.this);
                }
            }

            @Override
            public void onProgress(@NonNull URLDownload aDownload, long aReceivedBytes, long aExpectedBytes) {
                if (!mIsCancelled) {
                    aCallback.onDownloadProgress(DownloadQueueFileDownload.this, aReceivedBytes, aExpectedBytes);
                }
            }

            @Override
            public void onCompletion(@NonNull URLDownload aDownload, boolean aSuccess, @Nullable Exception aException) {
                // A cancelled download reports neither success nor failure, so the caller hears of
                // no completion at all.
                if (mIsCancelled) {
                    return;
                }
                int statusCode = aDownload.getHttpStatusCode();
                // statusCode / 100 == 2 keeps only 200–299: 204 gives 2 and succeeds, while 304
                // gives 3 and fails.
                if (aSuccess && statusCode / 100 == 2) {
                    aCallback.onSucceedDownloadToPath(DownloadQueueFileDownload.this, mPath, statusCode);
                } else {
                    aCallback.onFailedDownload(DownloadQueueFileDownload.this, statusCode, aException);
                }
            }
        });
        // The check and the store happen under the same lock that cancel takes. Either cancel sees
        // mDownload and cancels it, or start sees the flag and never queues.
        synchronized (this) {
            if (mIsCancelled) {
                return;
            }
            mDownload = download;
        }
        mDownloadQueue.queueDownload(download, mPrioritized);
    }

    @Override
    public void cancel() {
        URLDownload download;
        synchronized (this) {
            mIsCancelled = true;
            download = mDownload;
        }
        if (download != null) {
            download.cancel();
        }
    }
}
