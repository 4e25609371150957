package fi.selbenix.maggio.library.news.configuration

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Feeds merged into a tab's feed: by the function `merge(feeds)` of the asset pack's script when
 * one is named, else by appending their articles.
 */
@Parcelize
data class NewsFeedMergeConfiguration(
    @SerializedName("feed_urls") val feedUrls: List<String>?,
    @SerializedName("script") val script: String?
) : Parcelable
