package fi.selbenix.maggio.library.news.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * The part of the list image to show as the thumbnail, as fractions of its width and height.
 */
@Parcelize
data class NewsThumbnailCrop(
    @SerializedName("x") val x: Double,
    @SerializedName("y") val y: Double,
    @SerializedName("width") val width: Double,
    @SerializedName("height") val height: Double
) : Parcelable
