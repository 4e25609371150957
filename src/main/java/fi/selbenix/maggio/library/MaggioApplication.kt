package fi.selbenix.maggio.library

import android.app.Application
import com.jakewharton.processphoenix.ProcessPhoenix

class MaggioApplication : Application() {
    /**
     * Runs once per process, before any activity is created.
     */
    override fun onCreate() {
        super.onCreate()
        // The restart helper process only starts the app again.
        if (!ProcessPhoenix.isPhoenixProcess(this)) MaggioStandalone.start(this)
    }
}
