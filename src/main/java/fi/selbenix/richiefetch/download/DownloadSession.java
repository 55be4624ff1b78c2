/*
 * Turns a manifest into a started FilesDownload. A lambda maps each manifest file to an
 * IFileDownload from the wrapped factory. That download writes to the file's relative path,
 * resolved under the destination directory, and carries the session's priority flag. The download
 * is started with the caller's listener before being returned.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;

import java.io.File;
import java.io.IOException;

public class DownloadSession implements IFilesDownloadFactory {

    private final IManifestFileDownloadFactory mManifestFileDownloadFactory;
    private final String mDestinationDir;
    private final Boolean mPrioritized;

    public DownloadSession(IManifestFileDownloadFactory aManifestFileDownloadFactory, String aDestinationDir, boolean aPrioritized) {
        mManifestFileDownloadFactory = aManifestFileDownloadFactory;
        mDestinationDir = aDestinationDir;
        mPrioritized = aPrioritized;
    }

    @Override
    public FilesDownload startedDownloadForManifest(Manifest aManifest, FilesDownload.FilesDownloadListener aCallback) {
        FilesDownload download = new FilesDownload(aManifest.getFiles(), (aManifestFile) -> {
            // Throws IllegalArgumentException when a manifest path such as "../x" resolves outside
            // mDestinationDir.
            String fileDirPath = resolveInsideDirectory(mDestinationDir, aManifestFile.getRelativePath());
            return mManifestFileDownloadFactory.getFileDownload(aManifestFile.getRemoteUrl(), aManifestFile.getHashId(), aManifestFile.getSize(), fileDirPath, mPrioritized);
        });
        download.start(aCallback);
        return download;
    }

    /**
     * Compares canonical paths against the base plus a separator, so /dest2/a does not pass for
     * base /dest.
     */
    private static String resolveInsideDirectory(String aBaseDir, String aChild) {
        File target = new File(aBaseDir, aChild);
        try {
            String basePath = new File(aBaseDir, "").getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!target.getCanonicalPath().startsWith(prefix)) {
                throw new IllegalArgumentException("Path is outside the destination directory: " + aChild);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid path: " + aChild, e);
        }
        return target.getAbsolutePath();
    }
}
