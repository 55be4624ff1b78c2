package fi.selbenix.ads.interfaces

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory

/**
 * Networking handed to the ads, editions and fetch layers: a download queue that makes its own
 * downloads.
 */
interface IAppdataNetworking : IUrlDownloadQueue, UrlDownloadFactory
