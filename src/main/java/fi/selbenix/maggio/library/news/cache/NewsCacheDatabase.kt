/*
 * Opens the cache's SQLite file on first use and places the image folder beside it; sizeInBytes
 * adds the database file's length to that of each file in the folder.
 */
package fi.selbenix.maggio.library.news.cache

import android.database.sqlite.SQLiteDatabase

import java.io.File

class NewsCacheDatabase(location: Location) {
    sealed interface Location {
        class DatabaseFile(val file: File) : Location
    }

    private val file = when (location) {
        is Location.DatabaseFile -> location.file
    }

    // Cached images are files in a folder beside the database.
    val assetsDir = File(file.parentFile, "assets")

    val database: SQLiteDatabase by lazy { SQLiteDatabase.openOrCreateDatabase(file, null) }

    fun sizeInBytes(): Long = file.length() + assetsDir.listFiles().orEmpty().sumOf { it.length() }
}
