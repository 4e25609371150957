package fi.selbenix.maggio.library.bookshelflist

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** Reads and writes a list as `{"items": [{"id": …}]}`, in answers and in the cache. */
class ListAPIParser(private val json: Json) {
    @Serializable
    private class Items(val items: List<ListItem>)

    fun parseItems(text: String): List<ListItem> = json.decodeFromString(Items.serializer(), text).items

    fun encodeItems(items: List<ListItem>): String = json.encodeToString(Items.serializer(), Items(items))
}
