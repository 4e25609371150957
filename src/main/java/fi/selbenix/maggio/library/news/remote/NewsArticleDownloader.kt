package fi.selbenix.maggio.library.news.remote

import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.newsGson
import fi.selbenix.maggio.library.news.remoteArticleUrl

import java.io.IOException
import java.net.URL

class NewsArticleDownloader(private val baseUrl: URL, private val urlAsyncFactory: UrlAsyncFactory) {
    suspend fun downloadArticle(id: String): NewsArticle {
        val response = urlAsyncFactory.request(remoteArticleUrl(baseUrl, id))
        if (response.statusCode !in 200..299) {
            throw IOException("HTTP ${response.statusCode} for article $id")
        }
        return newsGson.fromJson(response.body, NewsArticle::class.java)
    }
}
