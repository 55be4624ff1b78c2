package fi.selbenix.maggio.library.news.paywall

import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.rxjava.Single
import java.io.File

/**
 * What the reader shows of the paywall for one article: the paywall page over the article
 * ([paywallFile]), the meter strip's texts, and the pages laid over the end of the article: the
 * meter's notice ([meterOverlayFile], on the last free article) or the paywall's
 * ([paywallOverlayFile], when the article cannot be read). Null: not shown.
 */
data class ViewModel(
    val paywallFile: File?,
    val meterStripText: String?,
    val meterStripGetAccessText: String?,
    val meterOverlayFile: File?,
    val paywallOverlayFile: File?,
)

/**
 * Makes the reader's paywall [ViewModel] of an article from the [paywall]'s access state and the
 * asset pack's pages ([htmlProvider]): entitled users see nothing; an article the meter gave shows
 * the strip (and, when it was the last free one, the meter overlay `paywall-meter-overlay`); an
 * article that cannot be read shows the paywall overlay `paywall-overlay`, or the paywall page when
 * the asset pack has no overlay. Without a paywall nothing is shown.
 */
class ViewModelProvider(
    private val paywall: NewsPaywall?,
    private val htmlProvider: AssetPackHtmlProvider,
) {
    private val strings = LocaleContextHolder.localeContext

    fun viewModel(article: NewsArticle): Single<ViewModel> {
        val paywall = paywall ?: return Single.just(ViewModel(null, null, null, null, null))
        return paywall.accessStateForArticle(article).map { state ->
            val metered = !paywall.hasAccessToNews && paywall.paymeterConsumedByArticle(article)
            when {
                state == NewsArticleAccessState.NoAccess -> {
                    val overlay = htmlProvider.file(PAYWALL_OVERLAY)
                    ViewModel(
                        paywallFile = if (overlay == null) htmlProvider.paywallScreenFile else null,
                        meterStripText = null,
                        meterStripGetAccessText = null,
                        meterOverlayFile = null,
                        paywallOverlayFile = overlay,
                    )
                }
                metered -> ViewModel(
                    paywallFile = null,
                    meterStripText = strings.getString(
                        R.string.ui_news_paywall_meter_strip_text,
                        paywall.numberOfRemainingFreeArticles,
                        paywall.numberOfFreeArticlesForPeriod,
                    ),
                    meterStripGetAccessText = strings.getString(R.string.ui_news_paywall_meter_get_access),
                    meterOverlayFile = if (paywall.numberOfRemainingFreeArticles == 0) htmlProvider.file(METER_OVERLAY) else null,
                    paywallOverlayFile = null,
                )
                else -> ViewModel(null, null, null, null, null)
            }
        }
    }

    private companion object {
        const val PAYWALL_OVERLAY = "paywall-overlay"
        const val METER_OVERLAY = "paywall-meter-overlay"
    }
}
