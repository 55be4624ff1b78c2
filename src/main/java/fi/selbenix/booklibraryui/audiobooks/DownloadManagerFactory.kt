package fi.selbenix.booklibraryui.audiobooks

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.offline.DownloadManager
import fi.selbenix.common.UserAgent
import java.io.File
import java.util.concurrent.Executors

/**
 * The media3 pieces of offline audio: the track cache in [trackContentsDirectory] (kept until the
 * tracks are deleted), the download manager that fills it (download ids are track guids) and the
 * data source factory that reads the network for both downloads and streaming.
 */
object DownloadManagerFactory {
    /** Parallel track downloads. */
    private const val DOWNLOAD_THREADS = 2

    /** One per process: a cache folder can be opened once only. */
    fun create(context: Context, trackContentsDirectory: File): Triple<DownloadManager, DataSource.Factory, Cache> {
        val databaseProvider = StandaloneDatabaseProvider(context)
        val cache = SimpleCache(trackContentsDirectory, NoOpCacheEvictor(), databaseProvider)
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(UserAgent.getUserAgent(context))
            .setAllowCrossProtocolRedirects(true)
        val dataSourceFactory = DefaultDataSource.Factory(context, httpDataSourceFactory)
        val downloadManager = DownloadManager(
            context,
            databaseProvider,
            cache,
            dataSourceFactory,
            Executors.newFixedThreadPool(DOWNLOAD_THREADS),
        )
        return Triple(downloadManager, dataSourceFactory, cache)
    }
}
