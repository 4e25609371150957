package fi.selbenix.maggio.library.news

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * The part of the article image to show, as fractions of its width and height.
 */
@Parcelize
data class NewsImageCrop(
    @SerializedName("x") val x: Double,
    @SerializedName("y") val y: Double,
    @SerializedName("width") val width: Double,
    @SerializedName("height") val height: Double
) : Parcelable
