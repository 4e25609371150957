package fi.selbenix.maggio.library

import android.content.Context

import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.utils.RichieErrorReporting

import java.io.File

/**
 * DataStorage resolves different data storage directories available for caching and permanent state.
 */
public object DataStorage {

    /**
     * Get an absolute file path for news cache given an [storageOption].
     * If the containing directory does not exist in the filesystem, it will be created.
     */
    @JvmStatic
    fun newsCacheFile(context: Context, storageOption: StorageOption): File? {
        val storageDir = storageDir(context, storageOption)
        if (storageDir == null) {
            RichieErrorReporting.addBreadcrumb("Could not get general data storage dir")
            return null
        }
        val newsCacheDir = File(storageDir, "NewsCache")
        // exists is checked first because mkdirs returns false for an existing directory.
        if (!newsCacheDir.exists() && !newsCacheDir.mkdirs()) {
            Log.error { "Could not create news cache directory" }
            // Free space is recorded alongside the path so a full disk can be told apart from
            // other creation failures.
            RichieErrorReporting.addBreadcrumb("Could not create news cache directory (path: " + newsCacheDir.absolutePath)
            RichieErrorReporting.addBreadcrumb("Free space in storage dir: " + storageDir.freeSpace + " bytes")
            return null
        }
        return File(newsCacheDir, "newscache.db")
    }

    /**
     * Get an absolute file path for downloaded news content given an [storageOption].
     */
    fun maggioNewsDir(context: Context, storageOption: StorageOption): File? {
        // Unlike newsCacheFile, this neither creates the directory nor records a breadcrumb on
        // failure.
        val storageDir = storageDir(context, storageOption) ?: return null
        return File(storageDir, "maggionews2")
    }

    /**
     * Get an absolute file path for a [StorageOption].
     */
    fun storageDir(context: Context, storageLocation: StorageOption): File? {
        var storageDir: File? = null
        when (storageLocation) {
            StorageOption.INTERNAL -> {
                storageDir = context.filesDir
            }
            StorageOption.EXTERNAL -> {
                // External storage yields null when the card is unavailable; no fallback to
                // internal storage is made.
                storageDir = null
                /* Not to be allowed to pick new storage dir if
                 * the previous one isn't available
                 */
                val externalStorageDir = StorageOption.sdCardFilesDir(context)
                if (externalStorageDir != null) {
                    // Files are kept in a subfolder named after the package, for example "<sd
                    // files dir>/com.example.app".
                    storageDir = File(externalStorageDir, context.packageName)
                }
            }
        }
        return storageDir
    }

    /**
     * Use this method to make sure that application is currently not using storage that is not
     * available anymore (like external SD card). Also use this to disable the feature of switching
     * storage if any additional one is no longer available.
     * @return true if SD card is currently used for storing key application data and
     *     and the card is not available anymore
     */
    fun isUsingSdCardStorageButIsNotAvailable(storageLocation: StorageOption, context: Context): Boolean {
        // Internal storage always returns false, whatever the card state.
        val isUsingSdCardStorage = storageLocation == StorageOption.EXTERNAL
        val isSdCardNotAvailable = StorageOption.sdCardFilesDir(context) == null
        return isUsingSdCardStorage && isSdCardNotAvailable
    }
}
