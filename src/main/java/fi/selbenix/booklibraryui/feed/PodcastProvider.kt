/*
 * Keeps one BehaviorSubject per podcast identifier and fills it first from a JSON file on disk,
 * then from an etag-conditional download. podcast() drives the chain: a disk read on the io
 * scheduler, emission on the main executor, then remotePodcast(), which shares one in-flight
 * request per identifier. Downloads are written to a temp file that is renamed over the cached
 * file only on success. The stored etag is removed whenever the file is missing or unreadable, or
 * the rename fails, so a stored etag never points at content that is not on disk.
 */
package fi.selbenix.booklibraryui.feed

import android.content.SharedPreferences

import androidx.core.content.edit

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.extensions.toAndroidUri
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.BehaviorSubject

import java.io.File
import java.net.URL
import java.util.concurrent.Executor

import kotlinx.serialization.json.Json

class PodcastProvider(
	private val podcastMetadataDir: File,
	private val prefixUrl: URL,
	private val queryUrl: URL?,
	private val downloadFactory: UrlDownloadFactory,
	private val downloadQueue: IUrlDownloadQueue,
	private val preferences: SharedPreferences,
	private val networkStateProvider: NetworkStateProvider,
	private val jsonSerialization: Json,
	mainExecutor: Executor,
) {

	private val mainScheduler = Schedulers.from(mainExecutor)
	/**
	 * Entries are removed when neither disk nor network yields a value, so a later call creates a
	 * new subject.
	 */
	private val podcasts = mutableMapOf<PodcastIdentifier, BehaviorSubject<Podcast>>()
	/**
	 * Holds the cached Single of a running download so concurrent callers for one identifier share
	 * it.
	 */
	private val networkRequests = mutableMapOf<PodcastIdentifier, Single<Optional<Podcast>>>()

	/**
	 * Returns at once and fills the subject asynchronously. A reused subject that already has a
	 * value skips the disk read, but every call still attempts a network refresh.
	 */
	fun podcast(identifier: PodcastIdentifier): CurrentValueObservable<Podcast> {
		val subject = podcasts.getOrPut(identifier) { BehaviorSubject.create<Podcast>() }

		// Emit the cached copy first, then refresh it from the network.
		Single.just(Unit)
			.flatMap { if (!subject.hasValue()) readPodcast(identifier) else Single.just(Optional.empty()) }
			.observeOn(mainScheduler)
			.map {
				// An empty Optional, meaning no file on disk or a subject that already has a
				// value, emits nothing here.
				it.value?.let(subject::onNext)
				Unit
			}
			.flatMap { remotePodcast(identifier) }
			.observeOn(mainScheduler)
			.subscribeBy(
				onError = { invalidateSubjectIfNeeded(subject, identifier) },
				onSuccess = {
					val value = it.value
					if (value != null) subject.onNext(value)
					else invalidateSubjectIfNeeded(subject, identifier)
				}
			)

		return CurrentValueObservable(subject)
	}

	/**
	 * Errors the subject only if it never received a value, so a cached podcast stays visible when
	 * a refresh fails.
	 */
	private fun invalidateSubjectIfNeeded(subject: BehaviorSubject<Podcast>, identifier: PodcastIdentifier) {
		if (!subject.hasValue()) {
			subject.onError(Exception("Podcast not found"))
			podcasts.remove(identifier)
		}
	}

	private fun remotePodcast(identifier: PodcastIdentifier): Single<Optional<Podcast>> {
		// Returns the shared request, so the offline check and the download happen once per
		// in-flight refresh.
		networkRequests[identifier]?.let { return it }
		if (!networkStateProvider.isInternetConnectionAvailable()) return Single.just(Optional.empty())
		return createDownload(identifier).flatMap {
			// Any result other than SUCCESS yields empty, which leaves an existing value
			// untouched.
			if (it == EtagDownload.Result.SUCCESS) readPodcast(identifier)
			else Single.just(Optional.empty())
		}
			.cache()
			.doFinally { networkRequests.remove(identifier) }
			.also { networkRequests[identifier] = it }
	}

	/**
	 * The file is read off the main thread, and the result is handed back on the main scheduler.
	 */
	private fun readPodcast(identifier: PodcastIdentifier): Single<Optional<Podcast>> = Single.just(identifier)
		.observeOn(Schedulers.io())
		.map { Optional(readPodcastFromDisk(it)) }
		.observeOn(mainScheduler)

	private fun readPodcastFromDisk(identifier: PodcastIdentifier): Podcast? {
		val jsonString = Helpers.loadStringFromDisk(podcastFile(identifier))
			?: run {
				// Without a file the etag is useless, so it is dropped to force a full download
				// next time.
				preferences.edit { remove(preferencesEtagKey(identifier)) }
				return null
			}
		val response = runCatching {
			jsonSerialization.decodeFromString(PodcastResponse.serializer(), jsonString)
		}.getOrElse {
			Log.warn(it)
			null
		}
		// A file that cannot be decoded is deleted and its etag dropped, so the next download
		// fetches the full body instead of a not-modified answer.
		if (response == null) {
			Log.warn { "Deleting podcast metadata from disk since it could not be read." }
			podcastFile(identifier).delete()
			preferences.edit { remove(preferencesEtagKey(identifier)) }
			return null
		}
		return response.podcast
	}

	/**
	 * Errors thrown while building the download, such as a missing query URL in podcastUrl(),
	 * reach the emitter as an error.
	 */
	private fun createDownload(identifier: PodcastIdentifier): Single<EtagDownload.Result> = Single.create { emitter ->
		val tempFile = podcastFile(identifier, useTempExtension = true)
		val file = podcastFile(identifier)
		val url = podcastUrl(identifier)
		EtagDownload(
			downloadFactory.downloadToFile(url, tempFile), downloadQueue
		).download(
			object: EtagDownload.Delegate {
				// Without a cached file no etag is sent, which forces a full download. FeedUrl and
				// EpisodeRssId never send one, even though setEtag stores it.
				override fun getEtag(): String? = if (file.exists()) etag(identifier) else null
				override fun setEtag(etag: String?) {
					preferences.edit {
						putString(preferencesEtagKey(identifier), etag)
					}
				}

				override fun onDownloadCompleted(download: URLDownload, result: EtagDownload.Result) {
					// The download goes to a temp file that replaces the cached one only on success.
					val downloadResult =
						if (result == EtagDownload.Result.SUCCESS && !tempFile.renameTo(file)) {
							preferences.edit { remove(preferencesEtagKey(identifier)) }
							EtagDownload.Result.FAILED
						} else {
							result
						}
					emitter.onSuccessIfNotDisposed(downloadResult)
				}
			}
		)
	}

	/**
	 * SeriesAndEpisodeGuids uses only the series GUID, so it fetches the same "<guid>.json" as
	 * SeriesGuid for that series.
	 */
	private fun podcastUrl(identifier: PodcastIdentifier): URL = when (identifier) {
		is PodcastIdentifier.SeriesGuid -> URL(prefixUrl.toAndroidUri().buildUpon().appendPath("${identifier.guid}.json").build().toString())
		is PodcastIdentifier.SeriesAndEpisodeGuids -> URL(prefixUrl.toAndroidUri().buildUpon().appendPath("${identifier.seriesGuid}.json").build().toString())
		is PodcastIdentifier.FeedUrl -> {
			val queryUrl = queryUrl ?: error("Podcast query URL not set")
			URL(queryUrl.toAndroidUri().buildUpon().appendQueryParameter("feed_rss_channel_link", identifier.feedUrl).build().toString())
		}
		is PodcastIdentifier.EpisodeRssId -> {
			val queryUrl = queryUrl ?: error("Podcast query URL not set")
			URL(queryUrl.toAndroidUri().buildUpon().appendQueryParameter("episode_rss_guid", identifier.episodeRssId).build().toString())
		}
	}

	private fun podcastFile(identifier: PodcastIdentifier, useTempExtension: Boolean = false): File {
		// For example, a SeriesGuid gives "<guid>.json", and the temp file is "<guid>.json.temp".
		var filename = "${getCacheId(identifier)}.json"
		if (useTempExtension) filename += ".temp"
		return File(podcastMetadataDir, filename)
	}

	// Only GUID-based identifiers use a stored etag.
	private fun etag(identifier: PodcastIdentifier): String? = when (identifier) {
		is PodcastIdentifier.SeriesGuid,
		is PodcastIdentifier.SeriesAndEpisodeGuids -> preferences.getString(preferencesEtagKey(identifier), null)
		is PodcastIdentifier.FeedUrl,
		is PodcastIdentifier.EpisodeRssId -> null
	}

	private fun preferencesEtagKey(identifier: PodcastIdentifier): String = "podcast_etag_${getCacheId(identifier)}"

	/**
	 * Feed URLs and episode RSS ids are hashed into filename-safe ids. Both GUID variants with the
	 * same series share one file and one etag key.
	 */
	private fun getCacheId(identifier: PodcastIdentifier): String = when (identifier) {
			is PodcastIdentifier.SeriesGuid -> identifier.guid.toString()
			is PodcastIdentifier.SeriesAndEpisodeGuids -> identifier.seriesGuid.toString()
			is PodcastIdentifier.FeedUrl -> Helpers.sha256Hash(identifier.feedUrl)
			is PodcastIdentifier.EpisodeRssId -> Helpers.sha256Hash(identifier.episodeRssId)
		}
}
