package fi.selbenix.maggio.library.bookshelflist

import com.google.gson.annotations.SerializedName

/** The list API's base URL and the ids of the lists it keeps, by purpose (e.g. "saved-articles"). */
class BookshelfListConfig(
    @SerializedName("base_url") val baseUrl: String,
    @SerializedName("list_ids") val listIds: Map<String, String>,
)
