package fi.selbenix.maggio.library.paywall

import com.google.gson.annotations.SerializedName

/**
 * Metered paywall: a reader gets [freeArticles] metered articles free in each period of
 * [periodDays] days.
 */
data class NewsPaywallMeterConfig(
    @SerializedName("free_articles")
    val freeArticles: Int = 0,

    @SerializedName("period_days")
    val periodDays: Int = 30,
)
