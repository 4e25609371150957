/*
 * Downloads one article by id: it builds the remote URL from the base URL, awaits the request,
 * passes the response through okBody and parses the result with newsGson into a NewsArticle.
 */
package fi.selbenix.maggio.library.news.remote

import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.newsGson
import fi.selbenix.maggio.library.news.okBody
import fi.selbenix.maggio.library.news.remoteArticleUrl

import java.net.URL

class NewsArticleDownloader(private val baseUrl: URL, private val urlAsyncFactory: UrlAsyncFactory) {
    suspend fun downloadArticle(id: String): NewsArticle {
        val url = remoteArticleUrl(baseUrl, id)
        return newsGson.fromJson(okBody(urlAsyncFactory.request(url), url.toString()), NewsArticle::class.java)
    }
}
