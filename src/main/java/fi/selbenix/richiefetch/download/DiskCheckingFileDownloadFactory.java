package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.richiefetch.manifest.HashIdPathProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Makes downloads that first copy a file with the same hash id that is already on disk (at a path
 * the provider knows) and download it only when there is none. When the expected size is known, a
 * file of another size is not taken: the provider also names the paths of manifests whose files
 * are still being downloaded, where an older file may still be.
 */
public class DiskCheckingFileDownloadFactory implements IManifestFileDownloadFactory {

    private final IManifestFileDownloadFactory mFallbackFactory;
    private final HashIdPathProvider mHashIdPathProvider;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;

    public DiskCheckingFileDownloadFactory(IManifestFileDownloadFactory aFallbackFactory,
                                           HashIdPathProvider aHashIdPathProvider,
                                           Executor aFileSystemExecutor,
                                           RunnableQueue aCallbackQueue) {
        mFallbackFactory = aFallbackFactory;
        mHashIdPathProvider = aHashIdPathProvider;
        mFileSystemExecutor = aFileSystemExecutor;
        mCallbackQueue = aCallbackQueue;
    }

    @Override
    public IFileDownload getFileDownload(String aRemoteUrl, String aHashId, long aExpectedSize, String aRelativePath, boolean aPrioritized) {
        IFileDownload fallbackDownload = mFallbackFactory.getFileDownload(aRemoteUrl, aHashId, aExpectedSize, aRelativePath, aPrioritized);
        List<String> potentialPaths = new ArrayList<>();
        for (String path : mHashIdPathProvider.potentialPathsForHashId(aHashId)) {
            if (aExpectedSize <= 0 || new File(path).length() == aExpectedSize) {
                potentialPaths.add(path);
            }
        }
        return new DiskCheckingManifestDownload(potentialPaths, aRelativePath, fallbackDownload, mFileSystemExecutor, mCallbackQueue);
    }
}
