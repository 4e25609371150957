package fi.selbenix.maggio.library.bookshelflist

import android.net.Uri
import java.io.File

/** Keeps the last known text of each list in a file of [directory]. */
class ListAPICache(private val directory: File) {
    /**
     * Encoding the id keeps a name like "a/b" inside the directory as a single file.
     */
    private fun file(listId: String) = File(directory, Uri.encode(listId) + ".json")

    fun read(listId: String): String? = file(listId).takeIf { it.exists() }?.readText()

    fun write(listId: String, text: String) {
        directory.mkdirs()
        file(listId).writeText(text)
    }
}
