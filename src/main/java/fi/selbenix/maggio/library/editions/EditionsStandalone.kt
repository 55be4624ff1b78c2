package fi.selbenix.maggio.library.editions

import android.content.Context
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.Editions
import fi.selbenix.editions.internal.CoverProvider
import fi.selbenix.editions.internal.EditionsCoverCache
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.entitlements.AuthorizationBlobProvider
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoProvider
import fi.selbenix.editions.internal.entitlements.JwtProvider
import fi.selbenix.editions.internal.service.LibrarySync
import fi.selbenix.editions.reader.editions.analytics.heatmap.EditionsHeatmapCollector
import fi.selbenix.editions.reader.rendering.RuleEngine
import com.google.gson.Gson
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.maggio.library.bookmarks.EditionBookmarks
import fi.selbenix.maggio.library.editorialpicks.EditorialPick
import java.io.IOException
import fi.selbenix.maggio.library.entitlements.UserTokenGateway
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.richiefetch.Fetch
import java.io.File
import java.net.URL
import java.util.Date
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Editions feature as set up for the standalone app: the catalogue and its sync, the issue
 * downloads after the access check, the covers, the reader's rule engine, the edition bookmarks and the editorial
 * picks.
 */
class EditionsStandalone(
    val editions: Editions,
    val downloads: IssueDownloads,
    val coverProvider: CoverProvider,
    val ruleEngine: RuleEngine,
    val bookmarks: EditionBookmarks,
    private val urlAsyncFactory: UrlAsyncFactory,
    private val editorialPicksUrl: URL?,
) {
    /** The editorial picks of the config's picks URL (a JSON array of [EditorialPick]); none without one. */
    suspend fun editorialPicks(): List<EditorialPick> {
        val url = editorialPicksUrl ?: return emptyList()
        val response = urlAsyncFactory.makeMemory(URLDownloadRequest(url = url))
        if (response.statusCode !in 200..299) throw IOException("HTTP ${response.statusCode} for $url")
        return Gson().fromJson(String(response.bytes, Charsets.UTF_8), Array<EditorialPick>::class.java).toList()
    }

    /** The catalogue entry of the issue [id], null when the catalogue has none. */
    fun entry(id: UUID): CatalogEntry? = editions.issueCatalog.allIssues().firstOrNull { it.uuid == id }

    /**
     * The reader's heatmap samples (how long each page was on screen) go to the app's analytics as
     * "Did view edition page" events, while [scope] (the reader's view model) lives.
     */
    fun reportHeatmap(collector: EditionsHeatmapCollector, scope: CoroutineScope, pageIndex: (UUID) -> Int) {
        scope.launch {
            collector.samples.collect { sample ->
                LibraryAnalytics.write(
                    Event.create("Did view edition page")
                        .withAttribute("IssueGuid", sample.issueId)
                        .withAttribute("PageIndex", pageIndex(sample.visibility.page.id))
                        .withAttribute("VisibleArea", sample.visibility.rect.toString())
                        .withAttribute("Zoom", sample.visibility.zoom)
                        .withAttribute("DurationMillis", sample.durationMillis)
                )
            }
        }
    }

    companion object {
        /**
         * Builds the feature over [issueCatalog] and [librarySync]. An issue's download info is
         * asked from [downloadInfoUrl] with the user's JWT, else the authorization blob; free issues
         * without either.
         */
        internal fun create(
            context: Context,
            issueCatalog: IssueCatalog,
            librarySync: LibrarySync,
            downloadInfoUrl: URL,
            downloadInfoUrlType: EditionsDownloadInfoUrlType,
            appdataNetworking: AppdataNetworking,
            urlDownloadQueue: IUrlDownloadQueue,
            jwtProvider: JwtProvider?,
            authorizationBlobProvider: AuthorizationBlobProvider?,
            urlAsyncFactory: UrlAsyncFactory,
            editorialPicksUrl: URL?,
        ): EditionsStandalone {
            val root = File(context.filesDir, "editions")
            val ruleEngine = RuleEngine()
            val downloadInfoProvider = DistDownloadInfoProvider(
                downloadInfoUrl, downloadInfoUrlType, appdataNetworking, jwtProvider, authorizationBlobProvider,
                null, arrayOf(VARIANT)
            )
            val editionProvider = EditionProvider { id, callback ->
                callback(issueCatalog.allIssues().firstOrNull { it.uuid == id }?.toEdition())
            }
            val downloads = IssueDownloads(
                File(root, "issues"), downloadInfoProvider,
                Fetch(root, File(context.cacheDir, "editions-fetch"), appdataNetworking), ruleEngine
            ) { id -> issueCatalog.allIssues().firstOrNull { it.uuid == id }?.toEdition() }
            val coverProvider = CoverProvider(
                EditionsCoverCache(File(root, "covers").apply { mkdirs() }),
                ExecutorPool.fsExecutor, ExecutorPool.cpuExecutor, urlDownloadQueue
            )
            val editions = Editions(issueCatalog, librarySync, editionProvider, downloads, downloads)
            return EditionsStandalone(editions, downloads, coverProvider, ruleEngine, EditionBookmarks(File(root, "bookmarks.json")),
                urlAsyncFactory, editorialPicksUrl)
        }

        /** The issue variant this app reads: single pages for a phone. */
        private const val VARIANT = "phone"
    }
}

/** The catalogue entry as an [Edition]; its cover size is 0x0 when the catalogue gives none. */
fun CatalogEntry.toEdition(): Edition = Edition(
    id = uuid,
    masterCoverSize = coverImageSize ?: IntSize(0, 0),
    name = name,
    description = description,
    publicationDate = publishDate ?: Date(0),
    isAvailableForFree = isAvailableFree,
    productTag = productTag,
    productName = productName,
    organization = organizationTag,
    coverUrl = coverImageUrl.orEmpty(),
    metadataVersion = 0,
    packageVersion = 0,
)

/**
 * The JWT of an app signed in through the sign-in service (no OAuth 2): the token it issued to the
 * user; none while signed out.
 */
internal object SignedInUserJwtProvider : JwtProvider {
    override fun provideValidJwt(issueGuid: UUID?, completion: (jwt: String?, exception: JwtProvider.Exception?) -> Unit) {
        val token = UserTokenGateway.getToken()
        completion(token, if (token == null) JwtProvider.Exception("signed out") else null)
    }

    override fun jwtDoesNotProvideEntitlements(issueGuid: UUID?) = Unit

    override fun jwtHasExpiredOrIsInvalid() = Unit
}
