/*
 * Remote articles settings: the base URL articles are downloaded from and their display
 * configuration.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

import java.net.URL

class RemoteArticlesConfig(
    @SerializedName("download_base_url") val remoteArticlesDownloadBaseUrl: URL,
    @SerializedName("single_article_display") val singleArticleDisplayConfiguration: ArticlesDisplayConfiguration?
)
