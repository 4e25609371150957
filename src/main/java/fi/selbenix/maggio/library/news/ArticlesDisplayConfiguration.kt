package fi.selbenix.maggio.library.news

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/** How the article reader shows a feed's articles. */
@Parcelize
data class ArticlesDisplayConfiguration(
    @SerializedName("allow_user_zoom")
    val allowUserZoom: Boolean = false,
) : Parcelable
