/*
 * Fetches a manifest through one IFileDownload and turns the result into a parsed, stored
 * Manifest. start registers this object as the listener. A failure is logged and completes with
 * null. A success moves to the file-system executor, which parses the file with the server path as
 * base URL and moves it to the files path. The completion is posted to the callback queue, where
 * the cancel flag is checked last.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestPersistence;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * Downloads a manifest, parses it (remote URLs relative to the manifest's URL are resolved) and
 * stores the downloaded file at the manifest files path, where the registry reads it. The
 * completion is called on the callback queue, unless cancelled.
 */
public class ManifestDownload implements FileDownloadListener {

    private final IFileDownload mFileDownload;
    private final String mManifestServerPath;
    private final String mManifestFilesPath;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    private ManifestProvider.Completion mCompletion;
    /**
     * Volatile because cancel sets it on one thread and the posted completion reads it on the
     * callback queue.
     */
    private volatile boolean mIsCancelled;

    public ManifestDownload(IFileDownload aFileDownload,
                            String aManifestServerPath,
                            String aManifestFilesPath,
                            Executor aFileSystemExecutor,
                            RunnableQueue aCallbackQueue) {
        mFileDownload = aFileDownload;
        mManifestServerPath = aManifestServerPath;
        mManifestFilesPath = aManifestFilesPath;
        mFileSystemExecutor = aFileSystemExecutor;
        mCallbackQueue = aCallbackQueue;
    }

    public void start(ManifestProvider.Completion aCompletion) {
        // Must be set before the download starts, because the download may report at once.
        mCompletion = aCompletion;
        mFileDownload.start(this);
    }

    public void cancel() {
        mIsCancelled = true;
        mFileDownload.cancel();
    }

    private void complete(Manifest aManifest) {
        // The flag is checked when the task runs, so a cancel made after posting still drops the
        // completion.
        mCallbackQueue.post(() -> {
            if (!mIsCancelled) {
                // Success is derived only from whether a manifest is present.
                mCompletion.onComplete(aManifest, aManifest != null);
            }
        });
    }

    /**
     * Tries a rename first. If that fails, it copies the file and deletes the download, and
     * returns true only when both steps succeed. The result of mkdirs is ignored; a missing parent
     * then makes the rename and copy fail.
     */
    private boolean storeManifest(File aDownloadedFile) {
        File storedFile = new File(mManifestFilesPath);
        File parent = storedFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        if (aDownloadedFile.renameTo(storedFile)) {
            return true;
        }
        return Helpers.copyFile(aDownloadedFile, storedFile) && aDownloadedFile.delete();
    }

    @Override
    public void onStart(IFileDownload aDownload) {
    }

    @Override
    public void onDownloadProgress(IFileDownload aDownload, long aByteCountReceived, long aExpectedByteCount) {
    }

    @Override
    public void onFailedDownload(IFileDownload aDownload, int aStatusCode, Exception aError) {
        Log.error("Manifest download failed with status " + aStatusCode + ": " + mManifestServerPath);
        complete(null);
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload aDownload, String aPath, int aStatusCode) {
        mFileSystemExecutor.execute(() -> {
            // Parsed before storing, so a file that does not parse is not moved to the files path.
            Manifest manifest = ManifestPersistence.parseManifestFromPath(aPath, mManifestServerPath);
            if (manifest != null && !storeManifest(new File(aPath))) {
                Log.error("Cannot store manifest at " + mManifestFilesPath);
                manifest = null;
            }
            complete(manifest);
        });
    }
}
