/*
 * Turns a cached news asset into a bitmap: a suspend block picks the asset on a background
 * dispatcher, a CPU executor decodes the file, and the result arrives on the UI scheduler.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.coroutineSingle
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

fun newsCacheImage(
    newsCacheSingle: Single<Optional<NewsCache>>,
    newsCacheBlock: suspend (NewsCache?) -> NewsCache.CachedAsset?,
): Single<Optional<Bitmap>> {
    return newsCacheSingle
        .flatMap { optional ->
            coroutineSingle(CoroutineScope(Dispatchers.Default)) {
                // With no cache, the block receives null.
                Optional(newsCacheBlock(optional.value))
            }
        }
        .observeOn(Schedulers.from(ExecutorPool.cpuExecutor))
        .map { optional -> BitmapFactory.decodeFile(optional.value!!.file.path) }
        .map { bitmap -> Optional(bitmap) }
        .observeOn(UiScheduler.scheduler)
        // A missing asset or a failed decode yields an empty result instead of an error
        .onErrorReturn { Optional<Bitmap>(null) }
}
