/*
 * The controller is itself the RecyclerView adapter for its rows. reload builds the item list from
 * the news cache, SD card and config, then notifies a full change. Slow values such as the cache
 * size and the download state go into an item's detail later, and changed() refreshes only that
 * row. A tap on a row without options calls onSelected(0); a toggle's choice reaches
 * onOptionSelected through BoundCallback with the option's index.
 */
package fi.selbenix.maggio.library.ui

import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.StorageOption
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentSettingsPageBinding
import fi.selbenix.maggio.library.ui.view.MultiToggle
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.rxjava.disposables.CompositeDisposable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The settings list: news cache size and clearing and offline download (when there is a news
 * cache), storage location (when there is an SD card) and the config's privacy policy page.
 */
class SettingsViewController(
    private val binding: MFragmentSettingsPageBinding,
    private val activity: FragmentActivity,
    private val localeContext: LocaleContext,
    private val userProfile: UserProfile,
    private val layoutInflater: LayoutInflater,
    private val scope: CoroutineScope,
    private val settingsNewsModel: SettingsNewsCache?,
    @Suppress("UNUSED_PARAMETER") disposeBag: CompositeDisposable,
) : RecyclerView.Adapter<SettingsViewController.RowHolder>() {

    /**
     * Replaced whole on each reload. Items are plain classes, so lookups in this list match by
     * identity.
     */
    private var items: List<SettingsViewModelItem> = emptyList()

    init {
        reload()
    }

    private fun reload() {
        val cache = settingsNewsModel
        // Clearing runs reload afterwards, so the list is rebuilt and the size measured again.
        val cacheItem = cache?.let { item(R.string.ui_settings_news_cache) { scope.launch { cache.clear(); reload() } } }
        items = listOfNotNull(cacheItem, cache?.let(::offlineItem), storageItem(), privacyPolicyItem())
        notifyDataSetChanged()
        if (cache == null || cacheItem == null) return
        // The size is filled in after the list is shown. If a reload replaced the list meanwhile,
        // changed() doesn't find the old item and no row is updated.
        scope.launch {
            val size = Formatter.formatShortFileSize(activity, cache.sizeInBytes())
            cacheItem.detail = localeContext.getString(R.string.ui_settings_news_cache_size, size)
            changed(cacheItem)
        }
    }

    private fun item(title: Int, onSelected: (Int) -> Unit) =
        SettingsViewModelItem(localeContext.getString(title), onSelected = onSelected)

    private fun changed(item: SettingsViewModelItem) {
        val index = items.indexOf(item)
        // A negative index means the item is no longer in the list, so nothing is refreshed.
        if (index >= 0) notifyItemChanged(index)
    }

    private fun offlineItem(newsCache: SettingsNewsCache): SettingsViewModelItem {
        // lateinit lets the tap action refer to the item it belongs to.
        lateinit var offlineItem: SettingsViewModelItem
        offlineItem = item(R.string.ui_settings_offline_download) {
            offlineItem.detail = localeContext.getString(R.string.ui_settings_offline_download_running)
            changed(offlineItem)
            newsCache.downloadForOffline { success ->
                activity.runOnUiThread {
                    val result = if (success) R.string.ui_settings_offline_download_done else R.string.ui_settings_offline_download_failed
                    offlineItem.detail = localeContext.getString(result)
                    changed(offlineItem)
                }
            }
        }
        return offlineItem
    }

    private fun storageItem(): SettingsViewModelItem? {
        // The storage choice is offered only when an SD card directory is found.
        if (StorageOption.sdCardFilesDir(activity) == null) return null
        // Option index i stands for locations[i], so a stored EXTERNAL selects option 1, the SD
        // card; a location not in the list gives -1.
        val locations = listOf(StorageOption.INTERNAL, StorageOption.EXTERNAL)
        val titles = listOf(R.string.ui_settings_storage_internal, R.string.ui_settings_storage_sd_card).map { localeContext.getString(it) }
        return SettingsViewModelItem(
            localeContext.getString(R.string.ui_settings_storage_location),
            options = titles,
            selectedOption = locations.indexOf(userProfile.storageLocation),
        ) { SettingsPageInteractor.setStorageLocation(userProfile, locations[it], activity) }
    }

    private fun privacyPolicyItem(): SettingsViewModelItem? {
        val asset = userProfile.appConfig?.privacyPolicyConfiguration?.asset ?: return null
        return item(R.string.ui_settings_privacy_policy) {
            Provider.fragmentPresenter.last { it.presentFragment(AssetWebViewFragment.create(asset), "privacy policy") }
        }
    }

    fun onOptionSelected(item: SettingsViewModelItem, index: Int) {
        item.onSelected(index)
    }

    fun onDestroy() {
        // Detaching the adapter from the list view stops it being used after the page is
        // destroyed.
        binding.settingsRecyclerView.adapter = null
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        // Each row is the two-line text item with a MultiToggle under it.
        val texts = layoutInflater.inflate(android.R.layout.simple_list_item_2, parent, false)
        val toggle = MultiToggle(parent.context)
        val row = LinearLayout(parent.context)
        row.orientation = LinearLayout.VERTICAL
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        row.addView(texts)
        row.addView(toggle)
        return RowHolder(row, texts.findViewById<TextView>(android.R.id.text1)!!, texts.findViewById<TextView>(android.R.id.text2)!!, toggle)
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.detail.text = item.detail
        // The detail line takes no space when there is none.
        holder.detail.visibility = if (item.detail == null) View.GONE else View.VISIBLE
        holder.toggle.visibility = if (item.options.isEmpty()) View.GONE else View.VISIBLE
        holder.toggle.setOptions(item.options, item.selectedOption, BoundCallback(item, this))
        // Holders are recycled, so rows with options clear a tap listener left by an earlier item.
        holder.itemView.setOnClickListener(if (item.options.isEmpty()) View.OnClickListener { item.onSelected(0) } else null)
    }

    class RowHolder(row: View, val title: TextView, val detail: TextView, val toggle: MultiToggle) : RecyclerView.ViewHolder(row)
}
