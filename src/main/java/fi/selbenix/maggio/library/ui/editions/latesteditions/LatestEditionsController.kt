/*
 * Fills a grid of edition covers inside a pull-to-refresh root. Pulling down starts a feed update,
 * and the refresh spinner follows the update-cycle state. The grid is built once at start, then
 * rebuilt on each emission of the update flow. Each rebuild reads the editions off the main
 * thread, filters them by the config's product tags and replaces every cell.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.GridLayout
import fi.selbenix.common.IntSize
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.databinding.BookmarkCellBinding
import fi.selbenix.maggio.library.standalone.databinding.FragmentLatestEditionsBinding
import fi.selbenix.maggio.library.ui.ImageLoading
import fi.selbenix.maggio.library.ui.config.ColorConfiguration
import fi.selbenix.maggio.library.util.LocaleContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the stored editions of the config's products as covers with titles, refreshed by pulling
 * down and after each feed update; a tap goes to the edition tap handler.
 */
internal class LatestEditionsController(
    private val context: Context,
    colorsConfiguration: ColorConfiguration,
    private val binding: FragmentLatestEditionsBinding,
    private val config: LatestEditionsFragmentConfig,
    private val editionsStandalone: EditionsStandalone,
    coroutineScope: CoroutineScope,
    localeContext: LocaleContext,
) {
    init {
        // The background is set only when the theme yields a colour; otherwise the layout's own
        // background stays.
        colorsConfiguration.libraryBackgroundColor?.colorForCurrentTheme(context)?.let { binding.root.setBackgroundColor(it) }
        binding.root.setOnRefreshListener { editionsStandalone.updateFeed() }
        coroutineScope.launch {
            editionsStandalone.updateCycleFlow.collect {
                // The spinner shows only while the cycle is UPDATING; every other state hides it.
                binding.root.isRefreshing = it == EditionsStandalone.UpdateCycleState.UPDATING
            }
        }
        coroutineScope.launch {
            // Shows what is already stored before waiting for the first update.
            showEditions()
            editionsStandalone.updateFlow.collect { showEditions() }
        }
    }

    private suspend fun showEditions() {
        // A missing edition provider gives an empty grid.
        val editions = withContext(Dispatchers.IO) { editionsStandalone.editions.getEditionProvider()?.editions() }.orEmpty()
            .filter { config.productTags.isEmpty() || it.productTag in config.productTags }
        // One column per 180 dp, but never fewer than two: 300 dp gives 2 columns, 720 dp gives 4.
        val columns = maxOf(2, context.resources.configuration.screenWidthDp / 180)
        val width = context.resources.displayMetrics.widthPixels / columns
        val list = binding.mLatestIssuesList
        list.removeAllViews()
        list.columnCount = columns
        for (edition in editions) {
            val cell = BookmarkCellBinding.inflate(LayoutInflater.from(context), list, false)
            // The height keeps the cover's aspect ratio. For example, a 540 px column and a
            // 1000×1500 cover give 540 × 1500 / 1000 = 810 px. A cover width of zero is treated as
            // 1.
            val coverSize = IntSize(width = width, height = width * edition.cover.height / maxOf(1, edition.cover.width))
            cell.mImage.layoutParams.height = coverSize.height
            cell.mName.text = edition.title
            cell.mSelectedIssueOverlay.visibility = View.GONE
            ImageLoading.loadImageWithPlaceholders(cell.mImage.resources, edition.coverImageDownloadUrl, coverSize, cell.mImage)
            cell.mImage.setOnClickListener { editionsStandalone.editionTapHandler.handleTap(edition, null) }
            val params = GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f))
            // Zero width with a column weight of 1 shares each row equally among its cells.
            params.width = 0
            list.addView(cell.root, params)
        }
    }
}
