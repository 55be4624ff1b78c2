package fi.selbenix.richiefetch.download;

import androidx.annotation.NonNull;

/**
 * One file download. It reports to the listener given to start(); after cancel() it reports nothing
 * more.
 */
public interface IFileDownload {
    void start(@NonNull FileDownloadListener aCallback);

    void cancel();
}
