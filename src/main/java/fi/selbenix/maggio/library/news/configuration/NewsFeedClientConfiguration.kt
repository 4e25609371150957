/*
 * Describes one tab feed as Gson reads it from the app config, also Parcelable: its URL, merged
 * feeds, authorization choices, which refreshes to skip and how articles are displayed. Every
 * field but the URL has a default.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.news.ArticlesDisplayConfiguration
import kotlinx.parcelize.Parcelize

/**
 * A tab's news feed, as the app config gives it.
 */
@Parcelize
data class NewsFeedClientConfiguration(
    @SerializedName("url") val url: String,
    @SerializedName("merge") val mergeConfig: NewsFeedMergeConfiguration? = null,
    @SerializedName("send_authorization_header") val sendAuthorizationHeader: Boolean = false,
    @SerializedName("auth_refresh_mode") val authRefreshMode: AuthRefreshMode? = null,
    @SerializedName("skip_hidden_refresh") val skipHiddenRefresh: Boolean = false,
    @SerializedName("skip_background_refresh") val skipBackgroundRefresh: Boolean = false,
    @SerializedName("articles_display") val articlesDisplayConfiguration: ArticlesDisplayConfiguration? = null
) : Parcelable {
    /**
     * Which token the feed request carries in its Authorization header.
     */
    enum class AuthRefreshMode {
        /**
         * Gson maps the config strings "none", "entitlements" and "oauth2" to these constants; an
         * absent field leaves authRefreshMode null.
         */
        @SerializedName("none") NoAuthorization,
        @SerializedName("entitlements") Entitlements,
        @SerializedName("oauth2") OAuth2
    }
}
