package fi.selbenix.maggio.library.news

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import fi.selbenix.common.Helpers
import java.lang.ref.WeakReference

/** Adds a front section's banner ad view to the (weakly held) container and takes it away. */
class AdViewHandler(private val container: WeakReference<ViewGroup?>, private val context: Context) {
    /** Adds [view] at the bottom of the container, [width] by [height] dp. */
    fun addAdView(view: View, width: Int, height: Int) {
        (view.parent as? ViewGroup)?.removeView(view)
        // The view is first taken off any old parent, since Android refuses to add a view that
        // still has one.
        fun pixels(dp: Int) = Helpers.convertDpToPixels(context, dp).toInt()
        // Nothing is added once the container has been collected.
        container.get()?.addView(view, FrameLayout.LayoutParams(pixels(width), pixels(height), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
    }

    fun removeAdView(view: View) {
        container.get()?.removeView(view)
    }
}
