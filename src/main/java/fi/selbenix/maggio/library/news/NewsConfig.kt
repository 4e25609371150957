package fi.selbenix.maggio.library.news

import com.google.gson.annotations.SerializedName

/**
 * The app config's news section.
 */
class NewsConfig(
    @SerializedName("remote_articles") val remoteArticlesConfig: RemoteArticlesConfig?,
    @SerializedName("universal_link_parser_js") val universalLinkParserJs: String?,
    @SerializedName("section_base_url") val sectionBaseUrl: String?,
    @SerializedName("feed_filter_function_js") val feedFilterFunctionJs: String?
)
