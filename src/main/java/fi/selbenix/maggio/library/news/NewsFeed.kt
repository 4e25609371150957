package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonParser

/**
 * A feed's articles; asset names the asset pack page shown instead of the list; contentFilePath is
 * the file the feed was read from or saved to.
 */
data class NewsFeed(
    val articles: List<NewsArticle>,
    val asset: String?,
    val contentFilePath: String?
)

// Feeds give content_html_document as a string, NewsArticle keeps its UTF-8 bytes.
internal val newsGson: Gson = GsonBuilder()
    .registerTypeAdapter(ByteArray::class.java, JsonDeserializer { json, _, _ -> json.asString.toByteArray() })
    .create()

// Feed JSON: {"articles": [<NewsArticle>, ...], "asset": null or "<asset pack file>"}
fun parseNewsFeed(json: String, feedUrl: String, contentFilePath: String?): NewsFeed {
    // Throws when json isn't a JSON object. A missing "articles" key gives an empty list.
    val root = JsonParser.parseString(json).asJsonObject
    val articles = root.getAsJsonArray("articles")?.map {
        // Each article remembers the feed URL it came from.
        newsGson.fromJson(it, NewsArticle::class.java).apply { sourceFeedUrl = feedUrl }
    }
    // A missing or JSON null asset gives null.
    val asset = root.get("asset")?.takeUnless { it.isJsonNull }?.asString
    return NewsFeed(articles.orEmpty(), asset, contentFilePath)
}
