package fi.selbenix.maggio.library.ui

import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import fi.selbenix.common.privacypolicy.CmpPresentationHelper

/**
 * Presents pages (settings, search, articles, asset pages, consent) over the library tabs in the
 * container; each goes on the back stack, so back closes it. Does nothing once invalidated.
 */
class FragmentPresenter(
    private val containerId: Int,
    @Suppress("UNUSED_PARAMETER") container: ViewGroup,
    fragmentManager: FragmentManager,
) : CmpPresentationHelper {
    private var fragmentManager: FragmentManager? = fragmentManager

    override fun presentFragment(fragment: Fragment, tag: String) {
        // Added over the tabs rather than replacing them, so the tabs keep their state beneath.
        // The tag also names the back-stack entry. State loss is allowed, so presenting after the
        // state is saved does not throw.
        fragmentManager?.beginTransaction()?.add(containerId, fragment, tag)?.addToBackStack(tag)?.commitAllowingStateLoss()
    }

    /** Closes the settings page and whatever was opened over it. */
    fun closeSettings() {
        // Pops the entry named SETTINGS_TAG and every entry added after it.
        fragmentManager?.popBackStack(SETTINGS_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * After this, every call does nothing, and the manager is no longer held.
     */
    fun invalidate() {
        fragmentManager = null
    }

    companion object {
        const val SETTINGS_TAG = "settings"
    }
}
