/*
 * Relays the callbacks of one underlying download to every DeduplicatedFileDownload attached to
 * it. Start and progress events are passed on at once on the calling thread. On success, a task on
 * the file-system executor copies the downloaded file to each attached download's own destination,
 * posts each outcome on the callback queue, then empties the list and deletes the source file. On
 * failure and on success, the owner set through setListener is told first and the attached list is
 * cleared afterwards.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

class MultilistenerDownload implements FileDownloadListener
{
  public IFileDownload download;
  public String hashId;
  public boolean isStarted;
  
  /**
   * Held weakly so this download does not keep its owner alive; once the owner has been collected,
   * calls to it are skipped.
   */
  private WeakReference<RichieFetchMultilistenerDownloadListener> mListener;
  private final List<DeduplicatedFileDownload> mListenerDownloads = new ArrayList<>();
  private final RunnableQueue mCallbackQueue;
  private final Executor mFileSystemExecutor;
  
  public MultilistenerDownload(Executor fileSystemExecutor, RunnableQueue callbackQueue)
  {
    mFileSystemExecutor = fileSystemExecutor;
    mCallbackQueue = callbackQueue;
  }

  /**
   * Returns a copy taken under the lock, so callbacks can loop over it while other threads add or
   * remove downloads without a ConcurrentModificationException.
   */
  private List<DeduplicatedFileDownload> listeners()
  {
    synchronized(mListenerDownloads) {
      return new ArrayList<>(mListenerDownloads);
    }
  }

  public void addListenerDownload(DeduplicatedFileDownload deduplicatedDownload)
  {
    synchronized(mListenerDownloads) {
      mListenerDownloads.add(deduplicatedDownload);
    }
  }

  public int numListeners()
  {
    return mListenerDownloads.size();
  }

  @Override
  public void onDownloadProgress(IFileDownload fileDownload, long byteCountReceived, long expectedByteCount)
  {
    for (DeduplicatedFileDownload listenerDownload : listeners()) {
      // Cancelled downloads stay in the list but get no more events.
      if (!listenerDownload.isCancelled()) {
        if (listenerDownload.mListener != null) {
          listenerDownload.mListener.onDownloadProgress(listenerDownload, byteCountReceived, expectedByteCount);
        }
      }
    }
  }

  @Override
  public void onFailedDownload(IFileDownload fileDownload, int errorStatusCode, Exception innerError)
  {
    if (mListener != null && mListener.get() != null) {
      mListener.get().onFailedDownload(this, innerError);
    }
    for (DeduplicatedFileDownload listenerDownload : listeners()) {
      if (!listenerDownload.isCancelled()) {
        if (listenerDownload.mListener != null) {
          listenerDownload.mListener.onFailedDownload(listenerDownload, errorStatusCode, innerError);
        }
      }
    }
    // Emptied once the failure has been delivered, so any later callback on this instance reaches
    // none of these downloads.
    synchronized(mListenerDownloads) {
      mListenerDownloads.clear();
    }
  }

  @Override
  public void onStart(IFileDownload fileDownload)
  {
    for (DeduplicatedFileDownload listenerDownload : listeners()) {
      if (!listenerDownload.isCancelled()) {
        if (listenerDownload.mListener != null) {
          listenerDownload.mListener.onStart(listenerDownload);
        }
      }
    }
  }

  @Override
  public void onSucceedDownloadToPath(IFileDownload fileDownload, String sourceFilePath, int httpStatusCode)
  {
    // The owner hears of success before the copies below run, since they are only queued on the
    // executor.
    if (mListener != null && mListener.get() != null) {
      mListener.get().onSucceedDownloadToPath(this, sourceFilePath);
    }

    mFileSystemExecutor.execute(() -> {
      for (DeduplicatedFileDownload listenerDownload : listeners()) {
        if (listenerDownload.isCancelled()) {
          continue;
        }
        File destinationFile = new File(listenerDownload.destinationPath());
        // Missing parent folders are created first; if they still do not exist, the copy is
        // skipped and the download reports failure.
        destinationFile.getParentFile().mkdirs();
        boolean couldCopySourceFile = destinationFile.getParentFile().exists();
        // A destination file that already exists is left untouched and counts as a successful
        // copy.
        if (couldCopySourceFile && !destinationFile.exists()) {
          couldCopySourceFile = Helpers.copyFile(new File(sourceFilePath), destinationFile);
        }
  
        final boolean couldCopy = couldCopySourceFile;
        
        // Cancellation is checked again because it can happen while the copy runs; results are
        // posted to the callback queue rather than sent from the executor thread, and a failed
        // copy reports a null exception.
        if (!listenerDownload.isCancelled() && listenerDownload.mListener != null) {
          mCallbackQueue.post(() -> {
            if (couldCopy) {
              listenerDownload.mListener.onSucceedDownloadToPath(listenerDownload, listenerDownload.destinationPath(), httpStatusCode);
            } else {
              listenerDownload.mListener.onFailedDownload(listenerDownload, httpStatusCode, null);
            }
          });
        }
      }
      // Clearing the list and deleting the source wait until every attached download has had its
      // copy made, since each copy reads from that file.
      synchronized(mListenerDownloads) {
        mListenerDownloads.clear();
      }
      // Clean up the temporary file after copying the data to its destination.
      if (!new File(sourceFilePath).delete()) {
        Log.error("Couldn't remove downloaded file: " + sourceFilePath);
      }
    });
  }

  public void removeListenerDownload(DeduplicatedFileDownload deduplicatedDownload)
  {
    synchronized(mListenerDownloads) {
      mListenerDownloads.remove(deduplicatedDownload);
    }
  }

  public void setListener(RichieFetchMultilistenerDownloadListener listener)
  {
    mListener = new WeakReference<>(listener);
  }

  public interface RichieFetchMultilistenerDownloadListener
  {
    void onFailedDownload(MultilistenerDownload download, Exception e);
    void onSucceedDownloadToPath(MultilistenerDownload download, String filePath);
  }
}
