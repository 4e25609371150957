package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticle.MeteredPaywallAccess
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.rxjava.Single

/**
 * Decides what of the paywall an article page shows. Metered articles read in the current period
 * are counted in preferences; without a meter config no metered article is free.
 */
class NewsPaywall private constructor(
    private val preferences: SharedPreferences,
    private val meterConfig: NewsPaywallMeterConfig?,
    private val clock: () -> Long,
    private val entitlementsProvider: EntitlementsProvider,
) {
    /** True while the user holds an entitlement, which opens every article. */
    val hasAccess: Boolean
        get() = entitlementsProvider.entitlements.isNotEmpty()

    val freeArticlesLeft: Int
        /**
         * Never negative. readArticleIds can start a new period, and so write, which is why this
         * getter is synchronized.
         */
        @Synchronized get() = ((meterConfig?.freeArticles ?: 0) - readArticleIds().size).coerceAtLeast(0)

    /** Counts a metered article as read when it is free; call it when the page is shown. */
    fun viewModelForArticle(article: NewsArticle): Single<ViewModel> =
        Single.fromCallable { viewModel(article) }

    /**
     * The read count is checked and updated under one lock, so two pages cannot both take the last
     * free article.
     */
    @Synchronized
    private fun viewModel(article: NewsArticle): ViewModel {
        // An entitlement opens every article, before any meter check.
        if (hasAccess) return ViewModel()
        return when (article.meteredPaywallAccessType) {
            MeteredPaywallAccess.FREE -> ViewModel()
            MeteredPaywallAccess.NO_ACCESS -> ViewModel(paywallFile = AssetPackHtmlFile.PaywallScreen.fileName)
            MeteredPaywallAccess.METERED -> {
                val read = readArticleIds()
                // A re-read article is always let through. For example, with 3 free articles and
                // {a, b, c} read, article d gets the overlay and a shows the meter. With no meter
                // config the limit is 0, so every new article is blocked.
                if (article.id !in read && read.size >= (meterConfig?.freeArticles ?: 0)) {
                    ViewModel(paywallOverlayFile = AssetPackHtmlFile.PaywallOverlay.fileName)
                } else {
                    // Writes a new set. The set from getStringSet must not be modified.
                    preferences.edit().putStringSet(READ_IDS, read + article.id).apply()
                    ViewModel(meterOverlayFile = AssetPackHtmlFile.MeterOverlay.fileName)
                }
            }
        }
    }

    /** The ids read in the current period; a new period starts when the last one has passed. */
    private fun readArticleIds(): Set<String> {
        val now = clock()
        // For example, 30 days is 2,592,000,000 ms. Without a meter config this is 0, so every
        // call starts a new period.
        val periodMillis = (meterConfig?.periodDays ?: 0) * 86_400_000L
        // With no stored start (0), the first call always begins a period at now.
        if (now - preferences.getLong(PERIOD_START, 0L) >= periodMillis) {
            preferences.edit().putLong(PERIOD_START, now).remove(READ_IDS).apply()
            return emptySet()
        }
        return preferences.getStringSet(READ_IDS, null).orEmpty()
    }

    companion object {
        private const val PERIOD_START = "period_start"
        private const val READ_IDS = "read_article_ids"

        fun create(
            context: Context,
            meterConfig: NewsPaywallMeterConfig?,
            clock: () -> Long,
            entitlementsProvider: EntitlementsProvider,
        ) = NewsPaywall(
            context.getSharedPreferences("news_paywall_meter", Context.MODE_PRIVATE),
            meterConfig,
            clock,
            entitlementsProvider,
        )
    }
}
