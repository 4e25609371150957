// Replacement of the outside library fi.selbenix.common: HTTP requests as Singles through a download queue.
package fi.selbenix.common.rx

import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.coroutines.request
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.rxjava.Single
import java.net.URL

class URLSingleFactory private constructor(private val queue: IUrlDownloadQueue) {
    /** Emits the response of any HTTP status on the main thread; fails with IOException when none came. */
    fun request(
        url: URL,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
    ): Single<UrlAsyncFactory.Response> = Single.create { emitter ->
        queue.request(url, method, headers, body, UiThreadExecutor) { result ->
            result.fold({ emitter.onSuccess(it) }, { emitter.tryOnError(it) })
        }
    }

    companion object {
        fun make(queue: IUrlDownloadQueue) = URLSingleFactory(queue)
    }
}
