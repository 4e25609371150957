/*
 * Builds MergeCallers for merge configurations that all share one asset access. The cached Single
 * fetches it on the first subscription and replays the result, or its error, to later ones.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single

class MergeCallerFactory(
    assetAccess: Single<MergeAssetAccess>,
    private val scheduler: Scheduler,
    private val singleFactory: URLSingleFactory
) {
    // The asset pack is fetched once, when a merge first needs it.
    private val assetAccess = assetAccess.cache()

    fun make(configuration: NewsFeedMergeConfiguration): Single<MergeCaller> =
        assetAccess.map { MergeCaller(configuration, it, scheduler, singleFactory) }
}
