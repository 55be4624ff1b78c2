package fi.selbenix.common.networking;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.HttpURLConnection;

/**
 * A conditional download: the stored ETag goes out as If-None-Match, a 304 answer means the
 * stored copy is still current, and the ETag of a new (2xx) response is handed back for storing.
 */
public class EtagDownload {

    public enum Result {
        /** New content arrived. */
        SUCCESS,
        /** The server answered 304: the stored content is current. */
        NOT_MODIFIED,
        /** No response, or a status that is neither 2xx nor 304. */
        FAILED
    }

    /** Supplies and stores the ETag, and hears the result together with the download. */
    public interface Delegate {
        /** The stored ETag, or null to download unconditionally. */
        String getEtag();

        /** The ETag of new content, called before {@link #onDownloadCompleted}. */
        void setEtag(String etag);

        void onDownloadCompleted(@NonNull URLDownload download, @NonNull Result result);
    }

    /** Supplies the stored ETag and hears the result with the ETag that goes with it. */
    public interface Listener {
        @Nullable
        String currentEtag();

        /**
         * {@code etag} is the new content's ETag after SUCCESS, the stored one after NOT_MODIFIED
         * and null after FAILED.
         */
        void onComplete(@NonNull Result result, @Nullable String etag);
    }

    private final URLDownload mDownload;
    private final IUrlDownloadQueue mQueue;

    public EtagDownload(@NonNull URLDownload download, @NonNull IUrlDownloadQueue queue) {
        mDownload = download;
        mQueue = queue;
    }

    public void download(@NonNull Delegate delegate) {
        start(delegate.getEtag(), (download, result) -> {
            String etag = download.getEtag();
            if (result == Result.SUCCESS && etag != null) {
                delegate.setEtag(etag);
            }
            delegate.onDownloadCompleted(download, result);
        });
    }

    public void download(@NonNull Listener listener) {
        String currentEtag = listener.currentEtag();
        start(currentEtag, (download, result) -> {
            switch (result) {
                case SUCCESS:
                    listener.onComplete(result, download.getEtag());
                    break;
                case NOT_MODIFIED:
                    listener.onComplete(result, currentEtag);
                    break;
                default:
                    listener.onComplete(result, null);
                    break;
            }
        });
    }

    private interface Completion {
        void onResult(URLDownload download, Result result);
    }

    private void start(@Nullable String etag, Completion completion) {
        if (etag != null) {
            mDownload.setRequestHeader("If-None-Match", etag);
        }
        mDownload.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(@NonNull URLDownload download, boolean success, @Nullable Exception exception) {
                completion.onResult(download, resultOf(download, success));
            }
        });
        mQueue.queueDownload(mDownload);
    }

    private static Result resultOf(URLDownload download, boolean success) {
        if (!success) {
            return Result.FAILED;
        }
        int status = download.getHttpStatusCode();
        if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
            return Result.NOT_MODIFIED;
        }
        return status / 100 == 2 ? Result.SUCCESS : Result.FAILED;
    }
}
