/*
 * Wraps a download made by a factory and restarts it after retryable failures, waiting between
 * attempts for a delay chosen by DownloadRetry. It registers itself as the listener of each inner
 * download and filters progress so that it never goes backwards across restarts. Only the final
 * success or failure reaches its own listener. The first attempt gets a 5 second timeout and every
 * retry gets 60.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.Mutable;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.networking.DownloadRetry;

public class RetryingFileDownload implements IFileDownload, FileDownloadListener
{
  public interface TimeoutFileDownloadFactory
  {
    IFileDownload getFileDownload(int timeoutSeconds);
  }
  
  private long mBytesReceived;
  private DownloadRetry mDownloadRetry;
  private final RunnableQueue mDelayedRetryQueue;
  private IFileDownload mFileDownload;
  private FileDownloadListener mFileDownloadListener;
  /**
   * Highest byte count passed on so far, kept across restarts, so a retry that begins again from
   * zero reports nothing until it passes this mark.
   */
  private long mHighestNotifiedReceivedBytes = 0;
  private final TimeoutFileDownloadFactory mDownloadFactory;
  private volatile boolean mIsCancelled;

  public RetryingFileDownload(TimeoutFileDownloadFactory downloadFactory, RunnableQueue delayedRetryQueue)
  {
    mDownloadFactory = downloadFactory;
    mDelayedRetryQueue = delayedRetryQueue;
  }
  
  private void restartDownload()
  {
    if (!mIsCancelled) {
      start(mFileDownloadListener);
    }
  }

  private void retryDownloadWithStatusCode(int statusCode, Exception exception)
  {
    if (mDownloadRetry == null) {
      mDownloadRetry = new DownloadRetry();
    }
    Mutable<Float> delay = new Mutable<>(0f);
    boolean shouldRetry;
    // Counts only the current attempt, because start resets it; when bytes arrived, the overload
    // that takes them is used.
    if (mBytesReceived > 0) {
      shouldRetry = mDownloadRetry.shouldRetry(mBytesReceived, delay);
    } else {
      shouldRetry = mDownloadRetry.shouldRetry(delay);
    }
    // The delay is in seconds: 1.5 becomes 1500 ms.
    long delayMs = (long)(delay.getValue() * 1000f);

    if (shouldRetry) {
      // If cancel runs during the wait, restartDownload does nothing.
      mDelayedRetryQueue.postDelayed(delayMs, this::restartDownload);
    } else {
      if (mFileDownloadListener != null) {
        mFileDownloadListener.onFailedDownload(this, statusCode, exception);
      }
    }
  }
  
  @Override
  public void cancel()
  {
    mIsCancelled = true;
    if (mFileDownload != null) {
      mFileDownload.cancel();
    }
  }
  
  @Override
  public void onDownloadProgress(IFileDownload fileDownload, long byteCountReceived, long expectedByteCount)
  {
    mBytesReceived = byteCountReceived;
    if (mHighestNotifiedReceivedBytes >= byteCountReceived) {
      return;
    }
    mHighestNotifiedReceivedBytes = byteCountReceived;
    if (mFileDownloadListener != null) {
      mFileDownloadListener.onDownloadProgress(this, byteCountReceived, expectedByteCount);
    }
  }

  @Override
  public void onFailedDownload(IFileDownload fileDownload, int statusCode, Exception exception)
  {
    // A failure reported with a 2xx status (for example 204 / 100 = 2) is retried like a retryable
    // status; any other status is reported at once.
    boolean requestSucceeded = statusCode / 100 == 2;
    if (DownloadRetry.isRetryableFailureHTTPStatus(statusCode) || requestSucceeded) {
      retryDownloadWithStatusCode(statusCode, exception);
    } else {
      mFileDownloadListener.onFailedDownload(this, statusCode, exception);
    }
  }

  /**
   * Start events of inner downloads are not forwarded.
   */
  @Override
  public void onStart(IFileDownload fileDownload)
  {
  }

  @Override
  public void onSucceedDownloadToPath(IFileDownload fileDownload, String filename, int status)
  {
    // A finished download whose status counts as retryable is retried instead of passed on.
    if (DownloadRetry.isRetryableFailureHTTPStatus(status)) {
      retryDownloadWithStatusCode(status, null);
    } else {
      if (mFileDownloadListener != null) {
        mFileDownloadListener.onSucceedDownloadToPath(this, filename, status);
      }
    }
  }

  @Override
  public void start(FileDownloadListener cb) {
    mBytesReceived = 0;
    // mDownloadRetry is created only by the first retry, so its absence marks the first attempt.
    boolean isFirstAttempt = mDownloadRetry == null;
    mFileDownloadListener = cb;
    mFileDownload = mDownloadFactory.getFileDownload(isFirstAttempt ? 5 : 60);
    mFileDownload.start(this);
  }
}
