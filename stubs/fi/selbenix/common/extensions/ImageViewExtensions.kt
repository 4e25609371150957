// Replacement of the outside library fi.selbenix.common: tinting image views.
package fi.selbenix.common.extensions

import android.content.res.ColorStateList
import android.widget.ImageView
import androidx.core.widget.ImageViewCompat

/** Tints the image with [color]; null removes the tint. */
fun ImageView.setTintColorFromInt(color: Int?) {
    ImageViewCompat.setImageTintList(this, color?.let { ColorStateList.valueOf(it) })
}
