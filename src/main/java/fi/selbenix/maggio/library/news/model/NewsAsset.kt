/*
 * Holds an asset's URL as Gson reads it, nullable and Parcelable.
 */
package fi.selbenix.maggio.library.news.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class NewsAsset(
    @SerializedName("url") val url: String?
) : Parcelable
