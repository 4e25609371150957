package fi.selbenix.maggio.library.news

import android.content.Context
import android.view.View
import android.view.ViewGroup
import java.lang.ref.WeakReference

/** Adds a front section's banner ad view to the (weakly held) container and takes it away. */
class AdViewHandler(private val container: WeakReference<ViewGroup?>, @Suppress("UNUSED_PARAMETER") context: Context) {
    fun addAdView(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        container.get()?.addView(view)
    }

    fun removeAdView(view: View) {
        container.get()?.removeView(view)
    }
}
