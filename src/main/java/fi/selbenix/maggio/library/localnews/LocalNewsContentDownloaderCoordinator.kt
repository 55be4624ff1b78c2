package fi.selbenix.maggio.library.localnews

import fi.selbenix.maggio.library.news.NewsFeedFrontImagesDownloadCoordinator

/**
 * The downloads of the local-news list's content: the list images of the combined feed of the
 * picked areas, at the sizes the list shows them ([frontImagesDownloadCoordinator]).
 */
class LocalNewsContentDownloaderCoordinator(
    val frontImagesDownloadCoordinator: NewsFeedFrontImagesDownloadCoordinator?,
)
