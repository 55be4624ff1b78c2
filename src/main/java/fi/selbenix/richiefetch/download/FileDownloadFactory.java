/*
 * Builds file downloads that run through the URL download queue and are wrapped in a retrying
 * download on the background queue.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.RunnableQueue;

public class FileDownloadFactory implements IFileDownloadFactory {

    private final IUrlDownloadQueue mDownloadQueue;
    private final RunnableQueue mBackgroundQueue;

    public FileDownloadFactory(IUrlDownloadQueue aDownloadQueue, RunnableQueue aBackgroundQueue) {
        mDownloadQueue = aDownloadQueue;
        mBackgroundQueue = aBackgroundQueue;
    }

    @Override
    public IFileDownload getFileDownload(String aUrl, String aPath, boolean aPrioritized) {
        // The lambda takes timeout info, so RetryingFileDownload can build a new queue download
        // whenever it calls it.
        return new RetryingFileDownload((aTimeoutInfo) -> new DownloadQueueFileDownload(aUrl, aTimeoutInfo, aPath, mDownloadQueue, aPrioritized), mBackgroundQueue);
    }

}
