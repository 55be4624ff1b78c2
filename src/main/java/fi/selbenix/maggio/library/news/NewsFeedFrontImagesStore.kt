/*
 * Keeps downloaded front images for news feeds on disk, one directory per feed, with each file
 * named as the image path plus a ".WIDTHxHEIGHT" suffix. Lookups match a stored file by prefix
 * against that unsuffixed path and read the size back out of the suffix. Deleting and background
 * lookups run on the shared file-system executor. Listeners are held weakly and are told a path is
 * ready after a background lookup or a purge finishes, on the executor's thread.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.Mutable
import fi.selbenix.common.files.SafeFileNamer
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.Executor

public class NewsFeedFrontImagesStore(private val storeDir: String) {
  /**
   * Background work goes through the shared file-system executor, so completions and listener
   * callbacks run on its thread, not the caller's.
   */
  private val backgroundExecutor: Executor = ExecutorPool.fsExecutor
  private var listeners: MutableList<WeakReference<NewsFeedFrontImagesStoreListener>> = mutableListOf()

  public fun feedPath(feedUrl: String): String {
    // The feed URL becomes one path component, so each feed gets its own directory under storeDir.
    val safeFeedName = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(feedUrl)!!
    return File(File(storeDir, safeFeedName), "front_images").absolutePath
  }

  public fun purgeImagesFromFeed(feedUrl: String, articles: Array<NewsArticle>) {
    backgroundExecutor.execute {
      // Only the text before the first dot of a file name is compared, so every size variant of a
      // current article survives.
      val articlesUuids = articles.map { it.uuid().toString() }.toSet()
      val feedDir = File(feedPath(feedUrl))
      feedDir.listFiles()?.forEach { file ->
        val articleUuid = file.name.split(".")[0]
        if (!articlesUuids.contains(articleUuid)) {
          file.delete()
        }
      }
    }
  }

  // Returns the first stored file whose name starts with the image's file name
  public fun storedImagePath(path: String): String? {
    val file = File(path)
    val files = file.parentFile?.listFiles() ?: return null
    for (imageFile in files) {
      // The first prefix match in listing order wins, so with several variants the one returned is
      // not chosen by size.
      if (imageFile.name.startsWith(file.name)) {
        return imageFile.absolutePath
      }
    }
    return null
  }

  // Get the stored image for a path in the background
  public fun storedImagePath(path: String, completion: (String?) -> Unit) {
    backgroundExecutor.execute {
      val file = File(path)
      val files = file.parentFile?.listFiles()
      if (files != null) {
        for (variation in files) {
          if (variation.name.startsWith(file.name)) {
            completion(variation.absolutePath)
            return@execute
          }
        }
      }

      completion(null)
    }
  }

  /**
   * The stored size is read from the suffix, so "a.800x600" satisfies a 640x480 request and puts
   * 800x600 in availableRequestedSize. A missing file or a malformed suffix gives false.
   */
  public fun imageAvailableForSize(path: String, desiredSize: IntSize, availableRequestedSize: Mutable<IntSize>): Boolean {
    val storedPath = storedImagePath(path)
    if (storedPath == null)
      return false

    val imageFile = File(storedPath)
    if (!imageFile.exists())
      return false

    try {
      val sizeParts = imageFile.name.split(".")[1].split("x")
      val imageSize = IntSize(sizeParts[0].toInt(), sizeParts[1].toInt())
      if (imageSize.width >= desiredSize.width && imageSize.height >= desiredSize.height) {
        availableRequestedSize.value = imageSize
        return true
      }
    } catch (e: Exception) {
      return false
    }
    return false
  }

  public fun loadImage(path: String) {
    // Listeners hear nothing when no stored file is found.
    storedImagePath(path) {
      if (it != null) {
        this.notifyListeners(path)
      }
    }
  }

  public fun addListener(listener: NewsFeedFrontImagesStoreListener) {
    synchronized(this) {
      // Listeners are compared by identity, so adding the same object twice keeps one entry.
      for (listenerWeakReference in listeners) {
        if (listenerWeakReference.get() === listener) {
          return
        }
      }
      listeners.add(WeakReference(listener))
    }
  }

  public fun imagePathFromStoredPath(path: String): String {
    val file = File(path)
    val parentDir = file.parentFile
    // Strips the size suffix, so "dir/abc.800x600" becomes "dir/abc".
    val imageId = file.name.split(".")[0]
    return File(parentDir, imageId).absolutePath
  }

  private fun notifyListeners(path: String) {
    synchronized(this) {
      for (weakListener in listeners) {
        weakListener.get()?.imageAvailableAtPath(path)
      }
      // Entries whose listener has been collected are dropped after each notification, under the
      // same lock.
      this.listeners = this.listeners.filter { it.get() != null }.toMutableList()
    }
  }

  public fun newImageAvailable(path: String) {
    // Remove existing files with smaller sizes
    this.purgeSmallerVersionFiles(path) {
      this.notifyListeners(path)
    }
  }

  private fun purgeSmallerVersionFiles(path: String, completion: () -> Unit) {
    backgroundExecutor.execute {
      val imageFile = File(path)
      val parentDir = imageFile.parentFile

      // Find the existing file versions
      val existingFileVariations: MutableList<File> = mutableListOf<File>()
      // Variants are found by the same name-prefix rule the lookups use.
      parentDir?.listFiles()?.forEach {  variantFile ->
        if (variantFile.name.startsWith(imageFile.name)) {
          existingFileVariations.add(variantFile)
        }
      }

      // With "a.400x300" and "a.800x600" present, the maximum width is 800, so only the 400-wide
      // file is deleted.
      var maxWidthToKeep: Int = 0

      existingFileVariations.forEach { file ->
        try {
          val widthStr = file.name.split(".")[1].split("x")[0]
          maxWidthToKeep = maxOf(maxWidthToKeep, widthStr.toInt())
        } catch (e: Exception) {
          Log.warn("Image file not following the right naming")
        }
      }

      // A file whose suffix could not be parsed lacks the ".<max>x" text and is deleted too.
      existingFileVariations.forEach { file ->
        if (!file.name.contains(".${maxWidthToKeep}x")) {
          file.delete()
        }
      }

      completion()
    }
  }

  public fun appendSizeInformationToFileName(fileName: String, size: IntSize): String {
    return "${fileName}.${size.width}x${size.height}"
  }

  public interface NewsFeedFrontImagesStoreListener {
    public fun imageAvailableAtPath(path: String)
  }
}
