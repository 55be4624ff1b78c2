package fi.selbenix.richiefetch.download;

import androidx.annotation.NonNull;

import java.util.function.Consumer;

/**
 * One requester's handle on a download shared by hash id (see DeduplicationDownloader). Starting
 * and cancelling are done by the functions the downloader sets; the shared MultilistenerDownload
 * reports to mListener and copies the file to destinationPath().
 */
public class DeduplicatedFileDownload implements IFileDownload {

    private final String mRelativePath;
    volatile FileDownloadListener mListener;
    private volatile boolean mIsCancelled;
    private Consumer<FileDownloadListener> mStartFunction;
    private Consumer<DeduplicatedFileDownload> mCancelFunction;

    public DeduplicatedFileDownload(String aRelativePath) {
        mRelativePath = aRelativePath;
    }

    public void setStartFunction(Consumer<FileDownloadListener> aStartFunction) {
        mStartFunction = aStartFunction;
    }

    public void setCancelFunction(Consumer<DeduplicatedFileDownload> aCancelFunction) {
        mCancelFunction = aCancelFunction;
    }

    public boolean isCancelled() {
        return mIsCancelled;
    }

    /**
     * @return the absolute path the shared file is copied to for this requester
     */
    public String destinationPath() {
        return mRelativePath;
    }

    @Override
    public void start(@NonNull FileDownloadListener aCallback) {
        mListener = aCallback;
        mStartFunction.accept(aCallback);
    }

    @Override
    public void cancel() {
        if (mIsCancelled) {
            return;
        }
        mIsCancelled = true;
        mCancelFunction.accept(this);
    }
}
