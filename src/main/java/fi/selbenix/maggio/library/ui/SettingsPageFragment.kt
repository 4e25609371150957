/*
 * Builds the settings screen from a view binding and styles the close button and optional toolbar
 * from the fragment's arguments. It then waits for one value from the settings news cache before
 * it creates a SettingsViewController, which becomes the RecyclerView adapter. The controller, the
 * binding and the cache subscription last only as long as the view, and onDestroyView releases
 * them. newInstance writes the argument bundle that onCreateView reads, so both must use the same
 * keys.
 */
package fi.selbenix.maggio.library.ui

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.LinearLayoutManager
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentSettingsPageBinding
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.LocaleContextHolder
import fi.selbenix.rxjava.disposables.CompositeDisposable

/**
 * Fragment displaying the settings page.
 */
class SettingsPageFragment : Fragment(), ScrollableFragment {

    /**
     * Null until the cache emits and again after onDestroyView, so callers must allow for it being
     * missing.
     */
    private var controller: SettingsViewController? = null
    /**
     * Kept only so resetScroll can reach the list, and dropped in onDestroyView so the fragment
     * does not hold a dead view.
     */
    private var binding: MFragmentSettingsPageBinding? = null
    /**
     * Holds the cache subscription and is also handed to the controller, so clearing it in
     * onDestroyView ends both.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * Read from the holder on every access instead of being captured when the fragment is
     * constructed.
     */
    private val localeContext: LocaleContext
        get() = LocaleContextHolder.localeContext

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = MFragmentSettingsPageBinding.inflate(inflater, container, false)
        val context = requireContext()
        val closeButton = binding.settingsCloseButton
        val toolbar = binding.settingsToolbar
        // The local copy is the instance that the subscription lambda below captures and passes to
        // the controller.
        val localeContext = localeContext

        binding.root.setBackgroundColor(ContextCompat.getColor(context, R.color.m_library_background))

        closeButton.text = localeContext.getString(R.string.ui_close_button)
        // Closing is handed to the fragment presenter instead of being handled by this fragment.
        closeButton.setOnClickListener { Provider.fragmentPresenter.last { it.closeSettings() } }

        // With no arguments, the toolbar keeps its visibility and colours from the layout.
        arguments?.let { args ->
            if (args.getBoolean(SHOW_TOOLBAR_KEY)) {
                toolbar.visibility = View.VISIBLE
            }

            // From API 33 the typed getParcelable is used; older versions use the deprecated
            // untyped call with a safe cast, so a value of another type becomes null.
            val toolbarColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getParcelable(TOOLBAR_COLOR_KEY, ColorGroup::class.java)
            } else {
                @Suppress("DEPRECATION")
                args.getParcelable<Parcelable>(TOOLBAR_COLOR_KEY) as? ColorGroup
            }

            val toolbarTintColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getParcelable(TOOLBAR_TINT_COLOR_KEY, ColorGroup::class.java)
            } else {
                @Suppress("DEPRECATION")
                args.getParcelable<Parcelable>(TOOLBAR_TINT_COLOR_KEY) as? ColorGroup
            }

            // Both colours must be present; if either is missing, neither is applied.
            if (toolbarColor != null && toolbarTintColor != null) {
                toolbar.setBackgroundColor(toolbarColor.colorForCurrentTheme(context))
                closeButton.setTextColor(toolbarTintColor.colorForCurrentTheme(context))
            }
        }

        // The list gets no adapter until the cache emits, and keeping the subscription in
        // disposeBag drops a pending emission once the view is destroyed.
        Provider.settingsNewsCache.single.subscribeBy { (settingsNewsCache) ->
            val activity = requireActivity()

            controller = SettingsViewController(
                binding = binding,
                activity = activity,
                localeContext = localeContext,
                userProfile = Provider.userProfile,
                layoutInflater = inflater,
                scope = viewLifecycleOwner.lifecycleScope,
                settingsNewsModel = settingsNewsCache,
                disposeBag = disposeBag
            )

            binding.settingsRecyclerView.let { recyclerView ->
                recyclerView.itemAnimator = null
                recyclerView.layoutManager = LinearLayoutManager(getContext())
                recyclerView.adapter = controller
            }
        }.disposeIn(disposeBag)

        // Stored only after setup so that resetScroll can find the list.
        this.binding = binding

        return binding.root
    }

    override fun onDestroyView() {
        // The controller is torn down before the references to it and to the binding are dropped.
        controller?.onDestroy()
        controller = null
        binding = null
        // Also ends a cache subscription that is still waiting, so no controller is created for a
        // view that is gone.
        disposeBag.clear()

        super.onDestroyView()
    }

    /**
     * View model factories receive no extras, in place of the ones a Fragment supplies by default.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    override fun resetScroll() {
        // Does nothing when there is no view.
        binding?.settingsRecyclerView?.scrollTo(0, 0)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // An opened-settings event is recorded each time the fragment becomes visible; becoming
        // hidden records nothing.
        if (isVisibleToUser) {
            SettingsPageAnalyticsHelper.onUserOpenedSettings()
        }
    }

    companion object {
        const val SHOW_TOOLBAR_KEY = "SHOW_TOOLBAR_KEY"
        const val TOOLBAR_COLOR_KEY = "TOOLBAR_COLOR_KEY"
        const val TOOLBAR_TINT_COLOR_KEY = "TOOLBAR_TINT_COLOR_KEY"

        fun newInstance(): SettingsPageFragment {
            // Defaults: the toolbar stays hidden and uses the default background and foreground
            // colour groups.
            return newInstance(false, ColorGroup.defaultBackground, ColorGroup.defaultForeground)
        }

        fun newInstance(
            showToolbar: Boolean,
            toolBarColor: ColorGroup,
            toolBarTintColor: ColorGroup
        ): SettingsPageFragment {
            // The settings are passed as arguments, so onCreateView can read them back from the
            // bundle.
            return SettingsPageFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(SHOW_TOOLBAR_KEY, showToolbar)
                    putParcelable(TOOLBAR_COLOR_KEY, toolBarColor)
                    putParcelable(TOOLBAR_TINT_COLOR_KEY, toolBarTintColor)
                }
            }
        }
    }
}
