// Replacement of the outside library fi.selbenix.common: where the app keeps its data.
package fi.selbenix.common

import android.content.Context
import android.os.Environment
import java.io.File

enum class StorageOption {
    INTERNAL,
    EXTERNAL;

    companion object {
        /** The app's files dir on a mounted removable volume (SD card), or null when there is none. */
        @JvmStatic
        fun sdCardFilesDir(context: Context): File? = context.getExternalFilesDirs(null).firstOrNull { dir ->
            dir != null && Environment.getExternalStorageState(dir) == Environment.MEDIA_MOUNTED &&
                runCatching { Environment.isExternalStorageRemovable(dir) }.getOrDefault(false)
        }
    }
}
