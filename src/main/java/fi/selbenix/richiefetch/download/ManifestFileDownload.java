/*
 * Wraps an inner download from the factory: start creates it and registers this object as its
 * listener. onStart and progress go straight to the listener on the inner download's thread.
 * Failure is posted to the callback queue. Success first runs moveOutputToDestination on the
 * file-system executor, then posts the result to the queue. The cancel flag is checked at each
 * step, so after cancel nothing more is reported.
 */
package fi.selbenix.richiefetch.download;

import androidx.annotation.NonNull;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * Runs a download that writes to the output path and, when it succeeds, moves the file to the
 * destination path, so the destination only ever holds a whole file. A file whose size differs
 * from the expected size (when known) fails. Results are reported on the callback queue.
 */
public class ManifestFileDownload implements IFileDownload, FileDownloadListener {

    /**
     * Called once, in start, so no inner download exists before start.
     */
    public interface DownloadFactory {
        IFileDownload getFileDownload();
    }

    private final String mDestinationPath;
    private final String mOutputPath;
    private final long mExpectedSize;
    private final DownloadFactory mDownloadFactory;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    private IFileDownload mDownload;
    private FileDownloadListener mListener;
    /**
     * Volatile: cancel sets it on one thread, and the executor and callback queue read it.
     */
    private volatile boolean mIsCancelled;

    public ManifestFileDownload(String aDestinationPath,
                                String aOutputPath,
                                long aExpectedSize,
                                DownloadFactory aDownloadFactory,
                                Executor aFileSystemExecutor,
                                RunnableQueue aCallbackQueue) {
        mDestinationPath = aDestinationPath;
        mOutputPath = aOutputPath;
        mExpectedSize = aExpectedSize;
        mDownloadFactory = aDownloadFactory;
        mFileSystemExecutor = aFileSystemExecutor;
        mCallbackQueue = aCallbackQueue;
    }

    @Override
    public void start(@NonNull FileDownloadListener aCallback) {
        mListener = aCallback;
        // Each start builds a new inner download.
        mDownload = mDownloadFactory.getFileDownload();
        mDownload.start(this);
    }

    @Override
    public void cancel() {
        mIsCancelled = true;
        // Null when cancel runs before start. The flag is still set, so a later start runs the
        // download but reports nothing.
        if (mDownload != null) {
            mDownload.cancel();
        }
    }

    /**
     * @return null when the output file is now at the destination path, else the cause.
     */
    private IOException moveOutputToDestination() {
        File output = new File(mOutputPath);
        File destination = new File(mDestinationPath);
        // A missing file or a directory at the output path fails before any size check.
        if (!output.isFile()) {
            return new IOException("Downloaded file is missing: " + mOutputPath);
        }
        // Checked only when the size is known: with 1000 expected and 998 on disk the download
        // fails, and with an expected size of 0 or -1 any length passes.
        if (mExpectedSize > 0 && output.length() != mExpectedSize) {
            return new IOException("Downloaded file " + mOutputPath + " has " + output.length() + " bytes, expected " + mExpectedSize);
        }
        File parent = destination.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        if (output.renameTo(destination)) {
            return null;
        }
        // renameTo fails across file systems: copy instead.
        if (Helpers.copyFile(output, destination)) {
            // The copy at the destination counts as success even if the output cannot be deleted;
            // that is only logged.
            if (!output.delete()) {
                Log.error("Couldn't remove downloaded file: " + mOutputPath);
            }
            return null;
        }
        return new IOException("Cannot move " + mOutputPath + " to " + mDestinationPath);
    }

    @Override
    public void onStart(IFileDownload aDownload) {
        if (!mIsCancelled) {
            mListener.onStart(this);
        }
    }

    @Override
    public void onDownloadProgress(IFileDownload aDownload, long aByteCountReceived, long aExpectedByteCount) {
        if (!mIsCancelled) {
            mListener.onDownloadProgress(this, aByteCountReceived, aExpectedByteCount);
        }
    }

    @Override
    public void onFailedDownload(IFileDownload aDownload, int aStatusCode, Exception aError) {
        // Posted to the callback queue like a success, so both final results reach the listener on
        // that queue.
        mCallbackQueue.post(() -> {
            if (!mIsCancelled) {
                mListener.onFailedDownload(this, aStatusCode, aError);
            }
        });
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload aDownload, String aPath, int aStatusCode) {
        mFileSystemExecutor.execute(() -> {
            // When cancelled, the move is skipped and the posted task returns before it uses
            // error.
            IOException error = mIsCancelled ? null : moveOutputToDestination();
            mCallbackQueue.post(() -> {
                if (mIsCancelled) {
                    return;
                }
                if (error == null) {
                    // Reports the destination path, not aPath, which is where the inner download
                    // wrote.
                    mListener.onSucceedDownloadToPath(this, mDestinationPath, aStatusCode);
                } else {
                    Log.error(error);
                    // A failed move or size check is reported as a failed download, with the inner
                    // download's status code.
                    mListener.onFailedDownload(this, aStatusCode, error);
                }
            });
        });
    }
}
