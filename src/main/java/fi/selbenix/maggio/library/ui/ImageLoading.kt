package fi.selbenix.maggio.library.ui

import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import com.squareup.picasso.Picasso
import fi.selbenix.common.IntSize

object ImageLoading {
    /** Loads [url] into [imageView] at [size], with a plain grey box while loading and on failure. */
    fun loadImageWithPlaceholders(resources: Resources, url: String, size: IntSize, imageView: ImageView) {
        val placeholder = ColorDrawable(resources.getColor(android.R.color.darker_gray, null))
        // resize then centerCrop fills the size exactly. For example, a 400x300 image at 100x100
        // scales to 133x100 and loses its sides.
        Picasso.get().load(url)
            .resize(size.width, size.height)
            .centerCrop()
            .placeholder(placeholder)
            .error(placeholder)
            .into(imageView)
    }
}
