package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;

/**
 * Starts the download of every file of a manifest.
 */
public interface IFilesDownloadFactory {
    FilesDownload startedDownloadForManifest(Manifest aManifest, FilesDownload.FilesDownloadListener aCallback);
}
