package fi.selbenix.maggio.library.ui

import androidx.appcompat.app.AppCompatActivity

/** Base of the library activity. */
open class OrientationControlActivity : AppCompatActivity() {
    fun hideActionBar() {
        // Does nothing when the theme gives no support action bar.
        supportActionBar?.hide()
    }
}
