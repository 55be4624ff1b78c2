package fi.selbenix.maggio.library.paywall

import android.content.SharedPreferences
import androidx.core.content.edit
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import fi.selbenix.maggio.library.news.NewsAccessConfig
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * The app config's news paywall (`news_paywall_config`): the users with any of
 * [accessEntitlements] (product tags) read every article; others may read
 * [freeArticlesPerPeriod] paid articles in [meterPeriodDays] days (the meter).
 */
data class NewsPaywallConfiguration(
    @SerializedName("access_config_version") val accessConfigVersion: Int?,
    @SerializedName("access_entitlements") val accessEntitlements: List<String>?,
    @SerializedName("free_articles_per_period") val freeArticlesPerPeriod: Int?,
    @SerializedName("meter_period_days") val meterPeriodDays: Int?,
)

/** What the user may do with one article. */
sealed class NewsArticleAccessState {
    /** Entitled, or the article is one the meter already gave. */
    object HasAccess : NewsArticleAccessState()

    /** Not entitled, but the meter has free articles left. */
    object CanBeAccessedViaMeteredPaywall : NewsArticleAccessState()

    object NoAccess : NewsArticleAccessState()
}

/** Told on the main thread when the paywall's state (access or meter) changes. */
interface NewsPaywallStateListener {
    fun newsPaywallDidChangeState(newsPaywall: NewsPaywall)
}

/** Told on the main thread when the access to one article changes. */
interface NewsPaywallArticleAccessStateListener {
    fun newsPaywallDidChangeAccessState(newsPaywall: NewsPaywall, article: UUID)
}

/**
 * The news paywall: access is the signed-in user's product access as the sign-in service answered
 * it (the product tags of [configuration]'s entitlements), and [access] tells when it may have
 * changed; the meter counts the paid articles opened without access in [preferences]
 * (article id and time), each article once per period, so reopening one costs nothing.
 */
class NewsPaywall(
    private val configuration: NewsPaywallConfiguration,
    private val access: PaywallAccess,
    private val preferences: SharedPreferences,
    private val clock: () -> Long = System::currentTimeMillis,
) : PaywallAccess {
    private val stateListeners = CopyOnWriteArrayList<NewsPaywallStateListener>()
    private val articleListeners = CopyOnWriteArrayList<Pair<NewsPaywallArticleAccessStateListener, UUID>>()

    init {
        access.accessUpdates.subscribe { UiThreadExecutor.execute { notifyListeners() } }
    }

    override val hasAccess: Boolean
        get() = hasAccessToNews

    override val accessUpdates: Observable<Unit>
        get() = access.accessUpdates

    /** Version 1 names its entitlements; any other version leaves the access check to the server. */
    val newsAccessConfig: NewsAccessConfig?
        get() = when (configuration.accessConfigVersion) {
            1 -> NewsAccessConfig.Version1(configuration.accessEntitlements.orEmpty())
            2 -> NewsAccessConfig.Version2
            else -> null
        }

    /** Whether the signed-in user has access to one of the news products. */
    val hasAccessToNews: Boolean
        get() {
            val productAccess = try {
                ProductAccessInformationProvider.INSTANCE.productAccessInformation
            } catch (e: RuntimeException) {
                null
            } ?: return false
            return configuration.accessEntitlements.orEmpty().any { productAccess.getDescription(it)?.access == true }
        }

    val numberOfFreeArticlesForPeriod: Int
        get() = configuration.freeArticlesPerPeriod ?: 0

    val numberOfUsedFreeArticles: Int
        get() = meter().size

    val numberOfRemainingFreeArticles: Int
        get() = (numberOfFreeArticlesForPeriod - numberOfUsedFreeArticles).coerceAtLeast(0)

    fun paymeterConsumedByArticle(article: NewsArticle): Boolean = meter().containsKey(article.uuid().toString())

    fun accessStateForArticle(article: NewsArticle): Single<NewsArticleAccessState> = Single.fromCallable {
        when {
            hasAccessToNews || paymeterConsumedByArticle(article) -> NewsArticleAccessState.HasAccess
            numberOfRemainingFreeArticles > 0 -> NewsArticleAccessState.CanBeAccessedViaMeteredPaywall
            else -> NewsArticleAccessState.NoAccess
        }
    }

    /** The user's access as the purchase-flow pages get it: "access", "metered" or "no_access". */
    fun accessHtmlContextStateForArticle(article: NewsArticle): Single<String> =
        accessStateForArticle(article).map {
            when (it) {
                NewsArticleAccessState.HasAccess -> "access"
                NewsArticleAccessState.CanBeAccessedViaMeteredPaywall -> "metered"
                NewsArticleAccessState.NoAccess -> "no_access"
            }
        }

    /** Counts [article] on the meter when it has free articles left; true when the article may be read. */
    fun requestMeteredAccessToArticle(article: NewsArticle): Boolean {
        if (hasAccessToNews || paymeterConsumedByArticle(article)) return true
        if (numberOfRemainingFreeArticles <= 0) return false
        val meter = meter()
        meter[article.uuid().toString()] = clock()
        saveMeter(meter)
        UiThreadExecutor.execute { notifyListeners() }
        return true
    }

    fun addStateListener(listener: NewsPaywallStateListener) {
        stateListeners.addIfAbsent(listener)
    }

    fun removeStateListener(listener: NewsPaywallStateListener) {
        stateListeners.remove(listener)
    }

    fun addArticleListener(listener: NewsPaywallArticleAccessStateListener, article: UUID) {
        articleListeners.addIfAbsent(listener to article)
    }

    fun removeArticleListener(listener: NewsPaywallArticleAccessStateListener) {
        articleListeners.removeAll { it.first === listener }
    }

    /** Empties the meter (the purchase flow's debug reset). */
    fun debug_resetMeter() {
        saveMeter(HashMap())
        UiThreadExecutor.execute { notifyListeners() }
    }

    private fun notifyListeners() {
        stateListeners.forEach { it.newsPaywallDidChangeState(this) }
        articleListeners.forEach { (listener, article) -> listener.newsPaywallDidChangeAccessState(this, article) }
    }

    /** The articles the meter gave in the current period, with the time each was given. */
    private fun meter(): HashMap<String, Long> = synchronized(this) {
        val since = clock() - TimeUnit.DAYS.toMillis((configuration.meterPeriodDays ?: DEFAULT_PERIOD_DAYS).toLong())
        val json = JSONObject(preferences.getString(KEY_METER, null) ?: "{}")
        val meter = HashMap<String, Long>()
        json.keys().forEach { key -> json.optLong(key).takeIf { it >= since }?.let { meter[key] = it } }
        meter
    }

    private fun saveMeter(meter: Map<String, Long>) = synchronized(this) {
        preferences.edit { putString(KEY_METER, JSONObject(meter).toString()) }
    }

    private companion object {
        const val KEY_METER = "news_paywall_meter"
        const val DEFAULT_PERIOD_DAYS = 30
    }
}

/** The app instance's news paywall, when the config has one. */
object NewsPaywallHolder {
    @Volatile
    var paywall: NewsPaywall? = null
}
