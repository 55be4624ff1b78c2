/*
 * Shares one underlying download among every request for the same hash ID that arrives while that
 * download is tracked. getFileDownload looks up or creates a MultilistenerDownload in the hash
 * map, then returns a per-caller DeduplicatedFileDownload whose start and cancel functions act on
 * that shared download. Only the first start reaches the wrapped factory, and the shared download
 * is the listener for that real download. When the shared download reports success or failure, or
 * its last handler is cancelled, its map entry is set to null, so the next request for that hash
 * starts over.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Executor;

public class DeduplicationDownloader implements IManifestFileDownloadFactory, MultilistenerDownload.RichieFetchMultilistenerDownloadListener {

    private final IManifestFileDownloadFactory mManifestFileDownloadFactory;
    private final String mDownloadDir;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    /**
     * A key mapped to null reads the same as a missing key in get, so a new shared download is
     * created for it.
     */
    private final HashMap<String, MultilistenerDownload> mDownloadsByHashId = new HashMap<>();

    public DeduplicationDownloader(IManifestFileDownloadFactory aManifestFileDownloadFactory,
                                   String aDownloadDir,
                                   Executor aFileSystemExecutor,
                                   RunnableQueue aCallbackQueue) {
        mManifestFileDownloadFactory = aManifestFileDownloadFactory;
        mDownloadDir = aDownloadDir;
        mFileSystemExecutor = aFileSystemExecutor;
        mCallbackQueue = aCallbackQueue;
    }

    @Override
    public IFileDownload getFileDownload(String aRemoteUrl, String aHashId, long aExpectedSize, String aRelativePath, boolean aPrioritized) {
        // Throws IllegalArgumentException before anything is registered if the hash ID resolves
        // outside mDownloadDir.
        String absolutePath = resolveInsideDirectory(mDownloadDir, aHashId);

        MultilistenerDownload currentDownload = mDownloadsByHashId.get(aHashId);
        if (currentDownload == null) {
            currentDownload = new MultilistenerDownload(mFileSystemExecutor, mCallbackQueue);
            mDownloadsByHashId.put(aHashId, currentDownload);
            currentDownload.setListener(this);
            currentDownload.hashId = aHashId;
        }

        final MultilistenerDownload finalCurrentDownload = currentDownload;
        DeduplicatedFileDownload handler = new DeduplicatedFileDownload(aRelativePath);

        // Every handler gets the same start function, but the isStarted flag lets only the first
        // one call the wrapped factory. The wrapped factory receives the hash-based absolute path
        // where the caller's relative path would go.
        handler.setStartFunction((aDownloadCallback) -> {
            if (finalCurrentDownload.isStarted) {
                return;
            }
            finalCurrentDownload.isStarted = true;
            IFileDownload fileDownload = mManifestFileDownloadFactory.getFileDownload(aRemoteUrl, aHashId, aExpectedSize, absolutePath, aPrioritized);
            finalCurrentDownload.download = fileDownload;
            fileDownload.start(finalCurrentDownload);
        });

        // The last handler to cancel also cancels the real download.
        handler.setCancelFunction((aCurrentDownload) -> {
            finalCurrentDownload.removeListenerDownload(aCurrentDownload);
            if (finalCurrentDownload.numListeners() == 0) {
                //cancel actual download
                IFileDownload fileDownload = finalCurrentDownload.download;
                if (fileDownload != null) {
                    fileDownload.cancel();
                    finalCurrentDownload.download = null;
                }
                // Clears the entry only if it still maps to this shared download, so a newer
                // download for the same hash is left alone.
                if (mDownloadsByHashId.get(aHashId) == finalCurrentDownload) {
                    mDownloadsByHashId.put(aHashId, null);
                }
            }
        });

        currentDownload.addListenerDownload(handler);

        return handler;
    }

    /**
     * Canonical paths resolve ".." and links before comparing. The separator suffix stops a
     * sibling with a shared prefix from passing: with base /data/dl, /data/dl2/x fails and
     * /data/dl/ab passes. A child of "../x" throws.
     */
    private static String resolveInsideDirectory(String aBaseDir, String aChild) {
        File target = new File(aBaseDir, aChild);
        try {
            String basePath = new File(aBaseDir, "").getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!target.getCanonicalPath().startsWith(prefix)) {
                throw new IllegalArgumentException("Path is outside the download directory: " + aChild);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid path: " + aChild, e);
        }
        return target.getAbsolutePath();
    }

    @Override
    public void onFailedDownload(MultilistenerDownload download, Exception cause) {
        String hashId = download.hashId;
        mDownloadsByHashId.put(hashId, null);
    }

    @Override
    public void onSucceedDownloadToPath(MultilistenerDownload download, String relativePath) {
        String hashId = download.hashId;
        mDownloadsByHashId.put(hashId, null);
    }
}
