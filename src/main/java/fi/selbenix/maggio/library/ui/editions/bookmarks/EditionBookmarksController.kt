/*
 * Wires a bookmark grid into a RecyclerView. On construction it sets a grid layout whose first
 * item is a full-width header, copies each emission of the bookmark flow into the adapter, and
 * passes each tapped bookmark's edition and article ids to the edition opener. It then starts a
 * load. Loads go through presenterProvider, while the grid shows what editionBookmarks emits.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.editions.EditionsInteractiveOpener
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionBookmarksBinding
import fi.selbenix.maggio.library.util.LocaleContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Shows the bookmarks of [editionBookmarks] in a grid under a header; a tap opens the bookmarked edition. */
internal class EditionBookmarksController(
    private val context: Context,
    binding: FragmentEditionBookmarksBinding,
    editionBookmarks: BookmarksProvider,
    private val presenterProvider: BookmarksProvider,
    localeContext: LocaleContext,
    editionClickListener: EditionsInteractiveOpener,
    private val lifecycleScope: CoroutineScope,
) {
    private val adapter = EditionBookmarksAdapter(context, localeContext)
    private val layoutManager = GridLayoutManager(context, spanCount())

    init {
        // The header takes a whole row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int) = if (position == 0) layoutManager.spanCount else 1
        }
        binding.recyclerView.layoutManager = layoutManager
        binding.recyclerView.adapter = adapter
        lifecycleScope.launch { editionBookmarks.bookmarks.collect { adapter.bookmarks = it } }
        lifecycleScope.launch {
            adapter.bookmarkTappedFlow.collect { editionClickListener.openEditionById(it.editionId, it.articleId) }
        }
        load()
    }

    /**
     * Each call launches its own load in the lifecycle scope; calls that overlap are not merged.
     */
    fun load() {
        lifecycleScope.launch { presenterProvider.load() }
    }

    /**
     * Call after a configuration change so that the column count follows the new width.
     */
    fun onConfigurationChanged() {
        layoutManager.spanCount = spanCount()
    }

    /**
     * One column per 160 dp of screen width, and at least one: 400 dp gives 2 columns, 150 dp
     * gives 1.
     */
    private fun spanCount() = maxOf(1, context.resources.configuration.screenWidthDp / 160)
}
