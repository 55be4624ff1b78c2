package fi.selbenix.editions.internal.provider

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.editions.internal.io.DistributionServiceHelper
import fi.selbenix.editions.internal.model.IssuesEtagStore

interface IDistributionServiceProvider {
    fun newContentService(): DistributionServiceHelper
}

/**
 * Makes the distribution-service clients. Each client is built from the settings current at the
 * time, so it follows app-config and sign-in changes, and sends the stored issues.json ETag.
 */
object DistributionServiceProvider : IDistributionServiceProvider {
    /**
     * [serverName] fills the content endpoint template (a printf string; a full http(s) URL is used
     * as it is); [editionsIssuesListUrl], when given, is fetched for the issue list instead.
     */
    class Endpoint(
        val serverName: String?,
        val versionPrefix: String,
        val authorization: String? = null,
        val editionsIssuesListUrl: String? = null
    )

    private class Configuration(
        val downloadQueue: IUrlDownloadQueue,
        val contentEndpointTemplate: String,
        val issuesEtagStore: IssuesEtagStore,
        val endpoint: () -> Endpoint
    )

    @Volatile
    private var configuration: Configuration? = null

    @JvmStatic
    fun configure(
        downloadQueue: IUrlDownloadQueue,
        contentEndpointTemplate: String,
        issuesEtagStore: IssuesEtagStore,
        endpoint: () -> Endpoint
    ) {
        configuration = Configuration(downloadQueue, contentEndpointTemplate, issuesEtagStore, endpoint)
    }

    override fun newContentService(): DistributionServiceHelper {
        val configuration = checkNotNull(configuration) { "DistributionServiceProvider is not configured" }
        val endpoint = configuration.endpoint()
        return DistributionServiceHelper(
            endpoint.serverName,
            configuration.downloadQueue,
            configuration.contentEndpointTemplate,
            endpoint.versionPrefix,
            endpoint.authorization,
            configuration.issuesEtagStore.getEtag(),
            endpoint.editionsIssuesListUrl
        )
    }
}
