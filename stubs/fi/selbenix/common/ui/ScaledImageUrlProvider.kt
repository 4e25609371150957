// Replacement of the outside library fi.selbenix.common: image URLs asking the image server for a scaled image.
package fi.selbenix.common.ui

import fi.selbenix.common.IntSize

object ScaledImageUrlProvider {
    enum class ScaledImageMode { CROP }

    /** Adds width, height (size × scale pixels) and mode query parameters to [url]. */
    fun scaledImageUrl(url: String, size: IntSize, scale: Int, mode: ScaledImageMode): String {
        val separator = if ('?' in url) '&' else '?'
        return "$url${separator}width=${size.width * scale}&height=${size.height * scale}&mode=${mode.name.lowercase()}"
    }
}
