/*
 * Draws a button image from the button id's text: a rounded box sized to the text. The box is
 * filled with the text cut out for plain buttons and active toggles. For inactive toggles it is
 * outlined, with the text drawn in. The config argument is not used.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import fi.selbenix.maggio.library.ui.config.TopBarConfig

/** Plain button images: a solid box with the button id cut out (an outline for a toggle that is off). */
class TabBarButtonImagesProvider(@Suppress("UNUSED_PARAMETER") config: TopBarConfig?) {

    /**
     * Uses the system resources, so the density comes from the device rather than from any
     * app-level configuration.
     */
    fun drawableForButtonId(buttonId: String): Drawable? = wordImage(buttonId, true, Resources.getSystem())

    fun drawableForToggleButtonId(buttonId: String, isActive: Boolean, resources: Resources): Drawable? =
        wordImage(buttonId, isActive, resources)

    private fun wordImage(word: String, solid: Boolean, resources: Resources): Drawable {
        val dp = resources.displayMetrics.density
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 10 * dp; textAlign = Paint.Align.CENTER; strokeWidth = dp }
        // The box is the text's width plus 10 dp of padding, and its height is fixed at 22 dp.
        val width = paint.measureText(word) + 10 * dp
        val bitmap = Bitmap.createBitmap(width.toInt(), (22 * dp).toInt(), Bitmap.Config.ARGB_8888)
        paint.style = if (solid) Paint.Style.FILL else Paint.Style.STROKE
        Canvas(bitmap).drawRoundRect(dp, dp, width - dp, 21 * dp, 4 * dp, 4 * dp, paint)
        paint.style = Paint.Style.FILL
        // CLEAR erases the filled box wherever the glyphs fall, which leaves the text transparent.
        if (solid) paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        // Shifts the baseline by half the ascent and descent, so the text is centred on the 11 dp
        // middle of the box.
        Canvas(bitmap).drawText(word, width / 2, 11 * dp - (paint.descent() + paint.ascent()) / 2, paint)
        return BitmapDrawable(resources, bitmap)
    }
}
