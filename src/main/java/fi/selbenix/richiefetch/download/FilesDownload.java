/*
 * Downloads all files of a manifest in parallel and reports progress, each finished file, and one
 * final success or failure. start sums the known sizes, then asks the provider for one download
 * per file and starts each one with a FileListener bound to that file. The listeners share state
 * guarded by the object's lock: the latest byte count per file, the count of files still to
 * finish, and mFinished. mFinished is set once, by finish or cancel, and stops all later
 * reporting. start must be called once, before any callback, because it sets the listener.
 */
package fi.selbenix.richiefetch.download;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.richiefetch.manifest.ManifestFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads every file of a manifest at once. It succeeds when all files are done and fails on the
 * first file that fails, cancelling the others. Progress counts the bytes of all files against the
 * sum of the known file sizes.
 */
public class FilesDownload {

    /**
     * Calls arrive on whatever threads the per-file downloads report on, because FileListener
     * forwards to this listener directly.
     */
    public interface FilesDownloadListener {
        void onDownloadProgress(@NonNull FilesDownload aDownload, long aBytesDownloaded, long aTotalBytes);

        void onFileCompleteDownload(@NonNull FilesDownload aDownload, @NonNull ManifestFile aManifestFile, @NonNull String aRelativePath);

        void onFilesDownloadFailed(@NonNull FilesDownload aDownload, @Nullable Exception aException);

        void onFilesDownloadSuccess(@NonNull FilesDownload aDownload);
    }

    /**
     * start treats an IllegalArgumentException thrown here as a failure of the whole batch.
     */
    public interface FileDownloadProvider {
        IFileDownload fileDownloadFor(ManifestFile aManifestFile);
    }

    private final List<ManifestFile> mFiles;
    private final FileDownloadProvider mFileDownloadProvider;
    private final List<IFileDownload> mDownloads = new ArrayList<>();
    /**
     * Holds the latest count for each file, which replaces the previous one, so summing the values
     * gives the bytes received so far.
     */
    private final Map<ManifestFile, Long> mBytesReceived = new HashMap<>();
    private FilesDownloadListener mListener;
    /**
     * Sum of the positive sizes only. Files of unknown size add bytes to progress but nothing to
     * the total, so progress can exceed it: sizes 100 and -1, with 100 and 50 received, report 150
     * of 100.
     */
    private long mTotalBytes;
    /**
     * Counts down once per successful file; the callback that takes it to zero ends the batch.
     */
    private int mRemainingFiles;
    /**
     * Once true, progress, completion and finish return without reporting.
     */
    private boolean mFinished;

    public FilesDownload(List<ManifestFile> aFiles, FileDownloadProvider aFileDownloadProvider) {
        // Copies the list, so later changes to the caller's list do not change the batch.
        mFiles = new ArrayList<>(aFiles);
        mFileDownloadProvider = aFileDownloadProvider;
    }

    public void start(FilesDownloadListener aListener) {
        synchronized (this) {
            mListener = aListener;
            // Set under the lock so listener callbacks on other threads see the count and the
            // total.
            mRemainingFiles = mFiles.size();
            for (ManifestFile file : mFiles) {
                if (file.getSize() > 0) {
                    mTotalBytes += file.getSize();
                }
            }
        }
        // A manifest with no files succeeds at once, without making any download.
        if (mFiles.isEmpty()) {
            finish(null, true);
            return;
        }
        for (ManifestFile file : mFiles) {
            IFileDownload download;
            try {
                download = mFileDownloadProvider.fileDownloadFor(file);
            } catch (IllegalArgumentException e) {
                // Cancels any downloads that were already started, then reports the failure.
                finish(e, false);
                return;
            }
            synchronized (this) {
                // Stops when a file already failed, possibly synchronously inside an earlier
                // start, or when cancel ran; the download just obtained is not started.
                if (mFinished) {
                    return;
                }
                // Registered before it starts, so cancel and finish can reach it even if it
                // reports at once.
                mDownloads.add(download);
            }
            download.start(new FileListener(file));
        }
    }

    /**
     * Reports nothing to the listener. Copies the list under the lock and calls cancel outside it.
     */
    public void cancel() {
        List<IFileDownload> downloads;
        synchronized (this) {
            mFinished = true;
            downloads = new ArrayList<>(mDownloads);
        }
        for (IFileDownload download : downloads) {
            download.cancel();
        }
    }

    /**
     * Reports the end once; a failure cancels the downloads still running.
     */
    private void finish(@Nullable Exception aException, boolean aSucceeded) {
        // The check and the set happen together under the lock, so only the first of success,
        // failure or cancel gets through.
        synchronized (this) {
            if (mFinished) {
                return;
            }
            mFinished = true;
        }
        if (aSucceeded) {
            mListener.onFilesDownloadSuccess(this);
        } else {
            for (IFileDownload download : new ArrayList<>(mDownloads)) {
                download.cancel();
            }
            mListener.onFilesDownloadFailed(this, aException);
        }
    }

    /**
     * Re-sums every file on each call: with file a at 30 and file b at 20, the call reports 50
     * against mTotalBytes.
     */
    private void onFileProgress(ManifestFile aFile, long aBytesReceived) {
        long bytesDownloaded = 0;
        synchronized (this) {
            if (mFinished) {
                return;
            }
            mBytesReceived.put(aFile, aBytesReceived);
            for (long bytes : mBytesReceived.values()) {
                bytesDownloaded += bytes;
            }
        }
        // Called outside the lock. mTotalBytes no longer changes once start has summed it.
        mListener.onDownloadProgress(this, bytesDownloaded, mTotalBytes);
    }

    private class FileListener implements FileDownloadListener {
        private final ManifestFile mFile;

        FileListener(ManifestFile aFile) {
            mFile = aFile;
        }

        @Override
        public void onStart(IFileDownload aDownload) {
        }

        @Override
        public void onDownloadProgress(IFileDownload aDownload, long aByteCountReceived, long aExpectedByteCount) {
            onFileProgress(mFile, aByteCountReceived);
        }

        @Override
        public void onFailedDownload(IFileDownload aDownload, int aStatusCode, Exception aError) {
            // When the download gives no exception, one is built from the URL and the status code
            // (0 means no response, -1 means no request).
            finish(aError != null ? aError : new Exception("Download of " + mFile.getRemoteUrl() + " failed with status " + aStatusCode), false);
        }

        @Override
        public void onSucceedDownloadToPath(IFileDownload aDownload, String aPath, int aStatusCode) {
            boolean allDone;
            synchronized (FilesDownload.this) {
                if (mFinished) {
                    return;
                }
                // Decremented under the lock, so exactly one callback sees zero, however the
                // threads interleave.
                allDone = --mRemainingFiles == 0;
            }
            // Credits a file of known size in full, so the sum reaches the total even if the last
            // progress callback reported fewer bytes.
            if (mFile.getSize() > 0) {
                onFileProgress(mFile, mFile.getSize());
            }
            // Reported before the final success, so the listener has every file before
            // onFilesDownloadSuccess.
            mListener.onFileCompleteDownload(FilesDownload.this, mFile, aPath);
            if (allDone) {
                finish(null, true);
            }
        }
    }
}
