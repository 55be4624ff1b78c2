/*
 * Tries to satisfy a download from a copy of the file already on disk before falling back to a
 * real download. start moves the disk search to the file-system executor. The result goes back
 * through the callback queue: either a success at the destination path, or a start of the fallback
 * download with the same listener.
 */
package fi.selbenix.richiefetch.download;

import androidx.annotation.NonNull;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

public class DiskCheckingManifestDownload implements IFileDownload {

    private final List<String> mPotentialPaths;
    private final String mDestinationPath;
    private final IFileDownload mFallbackDownload;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    /**
     * Volatile because cancel may be called from a thread other than the file-system executor,
     * which reads this flag.
     */
    private volatile boolean mIsCancelled = false;

    public DiskCheckingManifestDownload(List<String> aPotentialPaths,
                                        String aDestinationPath,
                                        IFileDownload aFallbackDownload,
                                        Executor aFileSystemExecutor,
                                        RunnableQueue aCallbackQueue) {
        mPotentialPaths = aPotentialPaths;
        mDestinationPath = aDestinationPath;
        mFallbackDownload = aFallbackDownload;
        mFileSystemExecutor = aFileSystemExecutor;
        mCallbackQueue = aCallbackQueue;
    }

    /**
     * Takes candidates in list order and stops at the first regular file that copies successfully.
     * Missing files, directories and failed copies move on to the next candidate. Returns false
     * for an empty list or once cancelled.
     */
    private boolean findAndCopyFile() {
        for (String potentialPath : mPotentialPaths) {
            if (mIsCancelled) {
                return false;
            }

            File file = new File(potentialPath);
            if (file.exists() && !file.isDirectory()) {
                boolean copied = Helpers.copyFile(new File(potentialPath), new File(mDestinationPath));
                if (copied) {
                    return true;
                }
            }
        }

        return false;
    }

    private void copyOrFallBack(@NonNull FileDownloadListener aCallback) {
        if (findAndCopyFile()) {
            mCallbackQueue.post(() -> aCallback.onSucceedDownloadToPath(this, mDestinationPath, 0));
        } else {
            // The fallback is started on the callback queue, the same queue that carries the
            // success callback.
            mCallbackQueue.post(() -> mFallbackDownload.start(aCallback));
        }
    }

    @Override
    public void cancel() {
        mIsCancelled = true;
        mFallbackDownload.cancel();
    }

    @Override
    public void start(@NonNull FileDownloadListener aCallback) {
        mFileSystemExecutor.execute(() -> copyOrFallBack(aCallback));
    }

}
