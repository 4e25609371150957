/*
 * Shows the user's bookmarked editions through an EditionBookmarksController, which is built only
 * after the bookmarks are fetched. onCreateView inflates the binding, then onViewCreated fetches
 * the bookmarks in a coroutine tied to the view and builds the controller around that binding.
 * Resume and configuration-change events are forwarded to the controller once it exists.
 * onDestroyView drops both references.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsInteractiveOpener
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionBookmarksBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.maggio.library.util.UIUtils
import kotlinx.coroutines.launch

/**
 * A [Fragment] used for displaying the user's bookmarked editions. The resulting [View] is
 * controlled by [EditionBookmarksController].
 */
class EditionBookmarksFragment :
    Fragment(),
    ScrollableFragment {

    private var binding: FragmentEditionBookmarksBinding? = null
    /**
     * Stays null until the coroutine in onViewCreated has fetched the bookmarks, so calls
     * forwarded through it do nothing before then.
     */
    private var controller: EditionBookmarksController? = null
    private val localeContext: LocaleContext = LocaleContextHolder.localeContext

    /**
     * Gives view model factories an empty set of extras on every read.
     */
    override val defaultViewModelCreationExtras: CreationExtras get() = CreationExtras.Empty

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        controller?.onConfigurationChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentEditionBookmarksBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, so the binding and the controller that holds it are
        // released here.
        binding = null
        controller = null
    }

    override fun onResume() {
        super.onResume()
        // Has no effect until onViewCreated's coroutine has assigned the controller.
        controller?.load()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a context or an inflated binding, no controller is built.
        val context = this.context ?: return
        val binding = this.binding ?: return
        // Runs in the view's lifecycle scope, so the fetch is cancelled if the view is destroyed
        // first.
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed fetch or an empty result ends the coroutine, and the view stays without a
            // controller.
            val editionBookmarks = Provider.bookmarksProvider.single.valueResult().getOrNull() ?: return@launch
            val bookmarks = editionBookmarks.value ?: return@launch

            // The same bookmarks object serves as both the data source and the presenter provider.
            controller = EditionBookmarksController(
                context = context,
                binding = binding,
                editionBookmarks = bookmarks,
                presenterProvider = bookmarks,
                localeContext = localeContext,
                editionClickListener = EditionsInteractiveOpener(),
                lifecycleScope = viewLifecycleOwner.lifecycleScope,
            )
        }
    }

    override fun resetScroll() {
        UIUtils.scrollRecyclerViewToTop(binding?.recyclerView)
    }
}
