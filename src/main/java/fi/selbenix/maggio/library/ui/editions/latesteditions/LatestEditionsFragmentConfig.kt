package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** The editions of a latest-editions tab: those of [productTags], or all when it is empty. */
@Parcelize
data class LatestEditionsFragmentConfig(val productTags: List<String>) : Parcelable
