// Replacement of the outside library fi.selbenix.common: display and file helpers.
package fi.selbenix.common

import android.content.Context
import java.io.File

object Helpers {
    fun convertDpToPixels(context: Context, dp: Number): Float = dp.toFloat() * getDisplayDpiScale(context)

    fun getDisplayDpiScale(context: Context): Float = context.resources.displayMetrics.density

    /** Deletes the file or the directory with all it holds; false when something stayed. */
    fun deleteDirectory(directory: File): Boolean = directory.deleteRecursively()
}
