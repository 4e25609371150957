/*
 * Feeds a RecyclerView with one header row at position 0 followed by one cell per bookmark, so
 * every adapter position is one more than its list index. Assigning bookmarks notifies the view,
 * animating pure removals one by one and rebinding everything otherwise. Assigning
 * selectedBookmarks repaints only the visible cells' overlays, which works only while the adapter
 * is attached to a RecyclerView that uses a GridLayoutManager. Taps on a cell image are emitted on
 * bookmarkTappedFlow.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Scopes
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.BookmarkCellBinding
import fi.selbenix.maggio.library.standalone.databinding.MEditionsSectionHeaderBinding
import fi.selbenix.maggio.library.ui.ImageLoading
import fi.selbenix.maggio.library.util.LocaleContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

internal class EditionBookmarksAdapter(
    private val context: Context,
    private val localeContext: LocaleContext,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), BookmarkTapSource {
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * The field is replaced before any notify call so that getItemCount already reports the new
     * size. For example, old [A, B, C] and new [A, C] gives removed B at old index 1, which
     * notifies position 2. Indices are notified highest first so that each removal does not shift
     * the positions still to be notified.
     */
    var bookmarks: List<Bookmark> = listOf()
        set(bookmarks) {
            val oldBookmarks = field
            field = bookmarks
            if (oldBookmarks == bookmarks) {
                return
            }
            // When bookmarks were only removed, animate each removal (offset by the header row)
            if (oldBookmarks.size > bookmarks.size && oldBookmarks.containsAll(bookmarks)) {
                (oldBookmarks - bookmarks.toSet())
                    .map { bookmark -> oldBookmarks.indexOf(bookmark) }
                    .reversed()
                    .forEach { oldIndex -> notifyItemRemoved(oldIndex + 1) }
            } else {
                // Additions, reorders and mixed changes all fall back to a full rebind.
                notifyDataSetChanged()
            }
        }

    /**
     * Off-screen cells pick up the selection later, when onBindViewHolder calls
     * isBookmarkSelected.
     */
    var selectedBookmarks: Set<Bookmark> = setOf()
        set(selectedBookmarks) {
            field = selectedBookmarks
            updateVisibleCells()
        }

    // MARK: - BookmarkTapSource

    internal val mutableBookmarkTappedFlow = MutableSharedFlow<Bookmark>()
    /**
     * Exposed read-only through BookmarkTapSource; with no replay configured, a tap emitted while
     * nothing is collecting is not kept.
     */
    override val bookmarkTappedFlow = mutableBookmarkTappedFlow.asSharedFlow()

    // MARK: - RecyclerView.Adapter

    override fun getItemCount(): Int {
        // The extra row is the header, so an empty list still shows one row.
        return bookmarks.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            EditionBookmarksFragmentViewType.HEADER.ordinal
        } else {
            EditionBookmarksFragmentViewType.BOOKMARK.ordinal
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Kept so that selection changes can reach holders that are already bound.
        this.recyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BookmarkViewHolder) {
            // Subtract the header row to get the list index.
            val bookmark = bookmarks[position - 1]
            holder.bind(bookmark, isBookmarkSelected(bookmark))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the ordinal returned by getItemViewType, mapped back to the enum.
        return when (EditionBookmarksFragmentViewType.values()[viewType]) {
            EditionBookmarksFragmentViewType.HEADER -> {
                HeaderViewHolder(MEditionsSectionHeaderBinding.inflate(layoutInflater, parent, false))
            }
            EditionBookmarksFragmentViewType.BOOKMARK -> {
                BookmarkViewHolder(BookmarkCellBinding.inflate(layoutInflater, parent, false))
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? BookmarkViewHolder)?.recycle()
        super.onViewRecycled(holder)
    }

    private var recyclerView: RecyclerView? = null

    private fun updateVisibleCells() {
        // Returns without repainting when detached or not in a grid; the overlays are then
        // corrected on the next bind.
        val recyclerView = this.recyclerView ?: return

        val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
        val firstPosition = layoutManager.findFirstVisibleItemPosition()
        val lastPosition = layoutManager.findLastVisibleItemPosition()

        // The header's holder fails the cast and is skipped.
        for (position in firstPosition..lastPosition) {
            val holder = recyclerView.findViewHolderForAdapterPosition(position) as? BookmarkViewHolder ?: continue
            // Matches on holder.bookmark, which recycle() clears to null.
            holder.updateSelectedOverlay(selectedBookmarks.contains(holder.bookmark))
        }
    }

    private fun isBookmarkSelected(bookmark: Bookmark): Boolean {
        return selectedBookmarks.contains(bookmark)
    }

    internal inner class HeaderViewHolder(
        private val binding: MEditionsSectionHeaderBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        init {
            // The header shows the localized bookmarks title, and its indicator is hidden.
            binding.mSectionTitle.text = localeContext.getString(R.string.ui_tab_title_bookmarks)
            binding.mSectionIndicator.visibility = View.GONE
        }
    }

    internal inner class BookmarkViewHolder(
        private val binding: BookmarkCellBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        private var loadImageJob: Job? = null
        var bookmark: Bookmark? = null

        fun bind(bookmark: Bookmark, isSelected: Boolean) {
            this.bookmark = bookmark

            // Posted so that it runs after layout, when binding.root.width has a measured value
            // for the cover size.
            binding.root.post {
                configureCover(bookmark)
                binding.mName.text = bookmark.description
                binding.root.requestLayout()
            }

            binding.mImage.setOnClickListener {
                // emit is a suspend function, so it is launched in the main scope instead of being
                // called from the listener.
                Scopes.main.launch {
                    mutableBookmarkTappedFlow.emit(bookmark)
                }
            }

            // Unlike the posted work, the overlay is set at once so that it matches the selection
            // immediately.
            updateSelectedOverlay(isSelected)
        }

        fun recycle() {
            bookmark = null
            loadImageJob?.cancel()

            // Prevents a reused cell from briefly showing the previous cover.
            binding.mImage.setImageBitmap(null)
        }

        private fun configureCover(bookmark: Bookmark) {
            // Bookmarks without a thumbnail URL load no cover.
            bookmark.thumbnailUrl?.toString()?.let { url ->
                val coverSize = IntSize(
                    width = binding.root.width,
                    height = Helpers.convertDpToPixels(context, 144f).toInt(),
                )
                // Requests a cropped image sized to the cell width and 144 dp tall.
                val coverUrl =
                    ScaledImageUrlProvider.scaledImageUrl(url, coverSize, 1, ScaledImageUrlProvider.ScaledImageMode.CROP)
                ImageLoading.loadImageWithPlaceholders(binding.mImage.resources, coverUrl, coverSize, binding.mImage)
            }
        }

        fun updateSelectedOverlay(isSelected: Boolean) {
            binding.mSelectedIssueOverlay.visibility = if (isSelected) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }
}
