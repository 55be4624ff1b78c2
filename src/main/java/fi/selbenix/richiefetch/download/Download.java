/*
 * Runs one download: it loads a manifest from the provider and reports the expected total size as
 * zero-progress. It then hands the manifest to the files-download factory and relays per-file,
 * progress, success and failure events to the delegate. The completion callback runs on every
 * failure or success path, before the delegate hears of it. cancel also runs the completion
 * callback, then stops both the manifest load and any files download already created.
 */
package fi.selbenix.richiefetch.download;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestFile;

import java.util.List;

public class Download implements FilesDownload.FilesDownloadListener {

    public interface DownloadDelegate {
        void onDownloadFail(@NonNull Download aDownload, @Nullable Exception aException);

        void onDownloadSuccess(@NonNull Download aDownload);

        void onDownloadProgress(@NonNull Download aDownload, long aBytesDownloaded, long aTotalBytes);

        void onFileDownloadedToRelativePath(@NonNull Download aDownload, @NonNull String aRelativePath);
    }

    public interface CompletionInterface {
        void onComplete();
    }

    private final ManifestProvider mManifestProvider;
    private final IFilesDownloadFactory mFilesDownloadFactory;
    @Nullable
    private DownloadDelegate mDownloadDelegate;
    /**
     * Stays null until a manifest has loaded, so cancel checks it first.
     */
    @Nullable
    private FilesDownload mFilesDownload;
    private final CompletionInterface mCompletion;

    public Download(@NonNull ManifestProvider aManifestProvider,
                    @NonNull IFilesDownloadFactory aFilesDownloadFactory,
                    @NonNull CompletionInterface aCompletion) {
        mManifestProvider = aManifestProvider;
        mFilesDownloadFactory = aFilesDownloadFactory;
        mCompletion = aCompletion;
    }

    private void onManifestLoaded(Manifest aManifest, boolean aIsCache) {
        // A missing manifest is reported as a failure with a null exception.
        if (aManifest == null) {
            mCompletion.onComplete();
            if (mDownloadDelegate != null) {
                mDownloadDelegate.onDownloadFail(this, null);
            }
            return;
        }

        notifyExpectedTotalDownloadSizeOfFiles(aManifest.getFiles());

        mFilesDownload = mFilesDownloadFactory.startedDownloadForManifest(aManifest, this);
    }

    /**
     * Skips zero or negative sizes, which would otherwise shrink the total. Sizes 100, -1 and 50
     * give 150, reported as 0 of 150 bytes. Nothing is computed when no delegate is set.
     */
    private void notifyExpectedTotalDownloadSizeOfFiles(List<ManifestFile> aFiles) {
        if (mDownloadDelegate != null) {
            long expectedTotalSize = 0;
            for (ManifestFile file : aFiles) {
                if (file.getSize() > 0) {
                    expectedTotalSize += file.getSize();
                }
            }
            mDownloadDelegate.onDownloadProgress(this, 0, expectedTotalSize);
        }
    }

    /**
     * The completion callback runs here even if the download has already finished.
     */
    public void cancel() {
        mCompletion.onComplete();
        mManifestProvider.cancel();
        if (mFilesDownload != null) {
            mFilesDownload.cancel();
        }
    }

    @Override
    public void onDownloadProgress(@NonNull FilesDownload aDownload, long aBytesDownloaded, long aTotalBytes) {
        if (mDownloadDelegate != null) {
            mDownloadDelegate.onDownloadProgress(this, aBytesDownloaded, aTotalBytes);
        }
    }

    @Override
    public void onFileCompleteDownload(@NonNull FilesDownload aDownload, @NonNull ManifestFile aManifestFile, @NonNull String aRelativePath) {
        if (mDownloadDelegate != null) {
            mDownloadDelegate.onFileDownloadedToRelativePath(this, aRelativePath);
        }
    }

    @Override
    public void onFilesDownloadFailed(@NonNull FilesDownload aDownload, @Nullable Exception aException) {
        mCompletion.onComplete();
        if (mDownloadDelegate != null) {
            mDownloadDelegate.onDownloadFail(this, aException);
        }
    }

    @Override
    public void onFilesDownloadSuccess(@NonNull FilesDownload aDownload) {
        mCompletion.onComplete();
        if (mDownloadDelegate != null) {
            mDownloadDelegate.onDownloadSuccess(this);
        }
    }

    /**
     * The delegate is stored before the provider starts, so a manifest result delivered right away
     * still reaches it.
     */
    public void start(@Nullable DownloadDelegate aDelegate) {
        mDownloadDelegate = aDelegate;
        mManifestProvider.start((aResult, aIsCache) -> {
            this.onManifestLoaded(aResult, aIsCache);
        });
    }
}
