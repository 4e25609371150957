// Replacement of the outside library fi.selbenix.common: a colour with light and dark theme variants.
package fi.selbenix.common.appconfig

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class ColorGroup(val light: Int, val dark: Int = light) : Parcelable {
    /** The dark variant when [context] is in night mode, else the light one. */
    fun colorForCurrentTheme(context: Context?): Int {
        val uiMode = context?.resources?.configuration?.uiMode ?: 0
        return if (uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) dark else light
    }

    companion object {
        val defaultBackground = ColorGroup(Color.WHITE, Color.BLACK)
        val defaultForeground = ColorGroup(Color.BLACK, Color.WHITE)
    }
}
