/*
 * Shows the latest editions for one tab, configured through an argument Bundle that newInstance
 * fills. onCreate reads the config and position back from the arguments. onViewCreated fetches the
 * standalone editions in a view-scoped coroutine and builds the controller from them. matches lets
 * callers pick this fragment for a tab configuration, and resetScroll animates the scroll view
 * back to its origin.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.databinding.FragmentLatestEditionsBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import kotlinx.coroutines.launch

class LatestEditionsFragment :
    Fragment(),
    ScrollableFragment,
    TabConfigEquality {

    private var binding: FragmentLatestEditionsBinding? = null
    private var config: LatestEditionsFragmentConfig? = null
    /**
     * Set in onCreate from the arguments, where a missing position becomes -1.
     */
    var position: Int = 0
        private set

    /**
     * Assigned once the editions fetch completes and cleared with the view.
     */
    internal var controller: LatestEditionsController? = null
    internal val localeContext: LocaleContext = LocaleContextHolder.localeContext

    override val defaultViewModelCreationExtras: CreationExtras = CreationExtras.Empty

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = requireArguments()
        position = arguments.getInt(KEY_POSITION, -1)
        // From API 33 the typed getParcelable is used. Older versions use the untyped call with a
        // safe cast, so a value of another type yields a null config.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            config = arguments.getParcelable(KEY_CONFIG, LatestEditionsFragmentConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            config = arguments.getParcelable<Parcelable>(KEY_CONFIG) as? LatestEditionsFragmentConfig
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = FragmentLatestEditionsBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        controller = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = this.context ?: return
        // A null config, for example after a failed cast in onCreate, means no controller is
        // built.
        val config = this.config ?: return
        val binding = this.binding ?: return

        viewLifecycleOwner.lifecycleScope.launch {
            // A failed fetch or an empty value ends the coroutine, and no controller is built.
            val editionsStandalone = Provider.editionsStandalone.single.valueResult().getOrNull() ?: return@launch
            val standalone = editionsStandalone.value ?: return@launch
            // The colors are read once, at the moment the controller is built.
            val colorsConfiguration = Provider.userProfile.uiConfiguration.colorsConfiguration
            // The controller receives the launch coroutine's own scope, so its work is tied to the
            // view's lifecycleScope and is cancelled when the view is destroyed.
            controller = LatestEditionsController(
                context = context,
                colorsConfiguration = colorsConfiguration,
                binding = binding,
                config = config,
                editionsStandalone = standalone,
                coroutineScope = this,
                localeContext = localeContext,
            )
        }
    }

    /**
     * Any tab whose mainProductTags is non-null matches, whatever those tags contain.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        return tabConfiguration.mainProductTags != null
    }

    override fun resetScroll() {
        val scrollView = binding?.mLatestIssuesScrollView
        // Scrolls by the negative of the current offsets, so with scrollX 0 and scrollY 400 it
        // smooth-scrolls by (0, -400) back to the origin. Nothing happens when there is no
        // binding.
        scrollView?.smoothScrollBy(0 - scrollView.scrollX, 0 - scrollView.scrollY)
    }

    companion object {
        private const val KEY_CONFIG = "config"
        private const val KEY_POSITION = "position"

        /**
         * Lets Java callers invoke newInstance as a static method.
         */
        @JvmStatic
        fun newInstance(config: LatestEditionsFragmentConfig, position: Int): LatestEditionsFragment {
            val instance = LatestEditionsFragment()
            val arguments = Bundle()
            arguments.putParcelable(KEY_CONFIG, config)
            arguments.putInt(KEY_POSITION, position)
            instance.arguments = arguments
            return instance
        }
    }
}
