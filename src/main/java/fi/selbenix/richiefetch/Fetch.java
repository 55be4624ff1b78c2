/*
 * Runs manifest-driven file downloads rooted in a base directory. Construction opens a
 * ManifestRegistry stored in Registry.store and names the downloaded-files and partial-download
 * folders. It then chains download factories: a per-request temp file feeds
 * DeduplicationDownloader, which uses a registry-aware disk-checking factory, which in turn
 * fetches per-content partial files through the plain file download factory. The
 * startDownloadingManifest overloads wrap either a given Manifest or one fetched from a server
 * path in a ManifestProvider and pass it to startDownload. startDownload records a token per
 * running download, and once no tokens remain a delayed job empties the temp and partial folders.
 */
package fi.selbenix.richiefetch;

import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.async.RunnableHandlerQueue;
import fi.selbenix.common.files.AtomicFileDataStore;
import fi.selbenix.common.files.RelativePathFactory;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.richiefetch.download.DeduplicationDownloader;
import fi.selbenix.richiefetch.download.DiskCheckingFileDownloadFactory;
import fi.selbenix.richiefetch.download.Download;
import fi.selbenix.richiefetch.download.DownloadSession;
import fi.selbenix.richiefetch.download.FileDownloadFactory;
import fi.selbenix.richiefetch.download.IFileDownload;
import fi.selbenix.richiefetch.download.IFileDownloadFactory;
import fi.selbenix.richiefetch.download.IManifestFileDownloadFactory;
import fi.selbenix.richiefetch.download.ManifestDelegateProvider;
import fi.selbenix.richiefetch.download.ManifestDownload;
import fi.selbenix.richiefetch.download.ManifestFileDownload;
import fi.selbenix.richiefetch.download.ManifestProvider;
import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Fetch {

    private final File mBaseDir;
    private final File mTempDir;
    private final IAppdataNetworking mAppdataNetworking;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mBackgroundQueue;
    private final RunnableQueue mCallbackQueue;
    private final RunnableQueue mCleanUpQueue;
    /**
     * Stays null when the three-argument constructor is used, so getFileDownloadFactory builds a
     * fresh FileDownloadFactory on every call.
     */
    private IFileDownloadFactory mFileDownloadFactory;
    private IManifestFileDownloadFactory mDeduplicationDownloader;
    private final List<UUID> mDownloadTokens = new ArrayList<>();
    private File mDownloadedFilesDir;
    private File mPartialDownloadDir;
    /**
     * Shared by the disk-checking factory and by both manifest-registration paths below.
     */
    ManifestRegistry mRegistry;

    public Fetch(File basedir,
                 File tempdir,
                 IAppdataNetworking appdataNetworking) {
        mBaseDir = basedir;
        mTempDir = tempdir;
        initRegistry();
        mAppdataNetworking = appdataNetworking;
        mFileSystemExecutor = Executors.newSingleThreadExecutor();
        mCallbackQueue = new RunnableHandlerQueue().newQueue();
        mBackgroundQueue = new RunnableHandlerQueue().newQueue();
        mCleanUpQueue = new RunnableHandlerQueue().newQueue();
        // initFolders must run before initDownloaders, which reads mDownloadedFilesDir
        // immediately; a null field there would throw.
        initFolders();
        initDownloaders();
    }

    public Fetch(File basedir,
                 File tempdir,
                 IAppdataNetworking appdataNetworking,
                 Executor fileSystemExecutor,
                 RunnableQueue callbackQueue,
                 RunnableQueue backgroundQueue,
                 RunnableQueue cleanUpQueue,
                 IFileDownloadFactory fileDownloadFactory) {
        mBaseDir = basedir;
        mTempDir = tempdir;
        initRegistry();
        mAppdataNetworking = appdataNetworking;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
        mBackgroundQueue = backgroundQueue;
        mCleanUpQueue = cleanUpQueue;
        mFileDownloadFactory = fileDownloadFactory;
        initFolders();
        initDownloaders();
    }

    /**
     * Removes the directory's children but keeps the directory itself. A path that is not a
     * directory is ignored. A null listFiles result is treated as empty, and a child that cannot
     * be deleted is logged without stopping the loop.
     */
    private static void deleteFolderContent(File directory) {
        if (!directory.isDirectory()) {
            return;
        }
        File[] files = directory.listFiles();
        for (File file : files != null ? files : new File[0]) {
            if (file.isDirectory()) {
                if (!Helpers.deleteDirectory(file)) {
                    Log.error("error deleting : " + file.getAbsolutePath());
                }
            } else {
                if (!file.delete()) {
                    Log.error("error deleting : " + file.getAbsolutePath());
                }
            }
        }
    }

    private IFileDownloadFactory getFileDownloadFactory() {
        if (mFileDownloadFactory != null) {
            return mFileDownloadFactory;
        }
        return new FileDownloadFactory(mAppdataNetworking, mBackgroundQueue);
    }

    private void initDownloaders() {
        IFileDownloadFactory fileDownloadFactory = getFileDownloadFactory();
        IManifestFileDownloadFactory manifestFileDownloadFactory =
            (url, contentId, size, destinationPath, mode) -> {
                File outputFile = new File(mPartialDownloadDir, contentId);
                // The inner download is created lazily through this factory; this lambda does not
                // start it.
                ManifestFileDownload.DownloadFactory downloadFactory = () -> fileDownloadFactory.getFileDownload(url, outputFile.getAbsolutePath(), mode);
                return new ManifestFileDownload(destinationPath, outputFile.getAbsolutePath(), size, downloadFactory, mFileSystemExecutor, mCallbackQueue);
            };
        DiskCheckingFileDownloadFactory diskCheckingFileDownloadFactory = new DiskCheckingFileDownloadFactory(manifestFileDownloadFactory, mRegistry, mFileSystemExecutor, mCallbackQueue);
        final DeduplicationDownloader deduplicationDownloader = new DeduplicationDownloader(diskCheckingFileDownloadFactory, mDownloadedFilesDir.getAbsolutePath(), mFileSystemExecutor, mCallbackQueue);
        // Each request gets a new random file in the temp directory. Two requests for the same
        // destination therefore never share a temp path.
        mDeduplicationDownloader = (url, contentId, size, destinationPath, mode) -> {
            File outputFile = new File(mTempDir, UUID.randomUUID().toString());
            ManifestFileDownload.DownloadFactory downloadFactory = () -> deduplicationDownloader.getFileDownload(url, contentId, size, outputFile.getAbsolutePath(), mode);
            return new ManifestFileDownload(destinationPath, outputFile.getAbsolutePath(), size, downloadFactory, mFileSystemExecutor, mCallbackQueue);
        };
    }

    private void initFolders() {
        mDownloadedFilesDir = new File(mBaseDir, "DownloadedFiles");
        mPartialDownloadDir = new File(mBaseDir, "PartiallyDownloadedFiles");
    }

    private void initRegistry() {
        File registryFile = new File(mBaseDir, "Registry.store");
        AtomicFileDataStore atomicFileDataStore = new AtomicFileDataStore(registryFile);
        RelativePathFactory rootPathFactory = new RelativePathFactory(mBaseDir.getAbsolutePath());
        mRegistry = new ManifestRegistry(atomicFileDataStore, rootPathFactory);
    }

    /**
     * Only the call that empties the token list schedules cleanup. Each such emptying schedules
     * its own job.
     */
    private void onCompleteDownload(UUID token) {
        mDownloadTokens.remove(token);
        if (mDownloadTokens.isEmpty()) {
            // The delay is 10 * 60 * 1000 = 600000, ten minutes if counted in milliseconds. The
            // deletion itself runs on the filesystem executor.
            mCleanUpQueue.postDelayed(10 * 60 * 1000, () -> mFileSystemExecutor.execute(() -> {
                // This re-check matters because a download started during the delay adds a token.
                // That skips the deletion, which could otherwise remove temp or partial files
                // still in use.
                if (!mDownloadTokens.isEmpty()) {
                    return;
                }
                deleteFolderContent(mTempDir);
                deleteFolderContent(mPartialDownloadDir);
            }));
        }
    }

    private Download startDownload(ManifestProvider manifestProvider,
                                   String filesDestinationFolderPath,
                                   Download.DownloadDelegate downloadConsumer,
                                   boolean resume) {
        DownloadSession downloadSession = new DownloadSession(mDeduplicationDownloader, filesDestinationFolderPath, resume);
        UUID token = UUID.randomUUID();
        // The token is added before start, so a download that completes inside start still finds
        // and removes it.
        mDownloadTokens.add(token);
        // The callback captures this download's own token, so completions from several concurrent
        // downloads each remove only their own entry.
        Download download = new Download(manifestProvider, downloadSession, () -> onCompleteDownload(token));
        download.start(downloadConsumer);
        return download;
    }

    public Download startDownloadingManifest(Manifest manifest,
                                             String filesDestinationFolderPath,
                                             Download.DownloadDelegate downloadConsumer) {
        // Overloads without a resume flag start fresh (resume false).
        return startDownloadingManifest(manifest, filesDestinationFolderPath, downloadConsumer, false);
    }

    public Download startDownloadingManifest(Manifest manifest,
                                             String filesDestinationFolderPath,
                                             Download.DownloadDelegate downloadConsumer, boolean resume) {
        ManifestProvider manifestProvider = new ManifestDelegateProvider(
            new ManifestDelegateProvider.Delegate() {
                // A cancel arriving before start makes start return without registering the
                // manifest or calling the completion.
                private boolean mCancelled;

                @Override
                public void cancel() {
                    mCancelled = true;
                }

                @Override
                public void start(ManifestProvider.Completion completion) {
                    if (mCancelled) {
                        return;
                    }
                    // An already-built manifest needs no fetch: it is registered as ephemeral and
                    // reported as succeeded at once.
                    mRegistry.registerEphemeralManifest(manifest, filesDestinationFolderPath);
                    completion.onComplete(manifest, true);
                }
            }
        );
        return startDownload(manifestProvider, filesDestinationFolderPath, downloadConsumer, resume);
    }

    public Download startDownloadingManifest(String manifestServerPath,
                                             String manifestFilesPath,
                                             String filesDestinationFolderPath,
                                             Download.DownloadDelegate downloadConsumer) {
        return startDownloadingManifest(manifestServerPath, manifestFilesPath, filesDestinationFolderPath, downloadConsumer, false);
    }

    public Download startDownloadingManifest(String manifestServerPath,
                                             String manifestFilesPath,
                                             String filesDestinationFolderPath,
                                             Download.DownloadDelegate downloadConsumer, boolean resume) {
        // The manifest file is written to a randomly named file in the temp directory. That file
        // is then subject to the delayed cleanup.
        UUID manifestDownloadUuid = UUID.randomUUID();
        File outputFile = new File(mTempDir, manifestDownloadUuid.toString());
        IFileDownload fileDownload = getFileDownloadFactory().getFileDownload(manifestServerPath, outputFile.getAbsolutePath(), resume);
        // When the factory returns no download, null is returned before startDownload, so no token
        // is recorded and no cleanup is scheduled.
        if (fileDownload == null) {
            return null;
        }
        ManifestDownload manifestDownload = new ManifestDownload(fileDownload, manifestServerPath, manifestFilesPath, mFileSystemExecutor, mCallbackQueue);
        return startDownload(
            new ManifestProvider() {
                @Override
                public void cancel() {
                    manifestDownload.cancel();
                }

                @Override
                public void start(Completion completion) {
                    manifestDownload.start((manifest, succeeded) -> {
                        if (succeeded) {
                            // The manifest is registered from manifestFilesPath only on success.
                            // The completion is forwarded in both cases so the Download learns of
                            // failures.
                            mRegistry.registerManifestFromPath(manifestFilesPath, filesDestinationFolderPath);
                        }
                        completion.onComplete(manifest, succeeded);
                    });
                }
            },
            filesDestinationFolderPath,
            downloadConsumer, resume
        );
    }

}
