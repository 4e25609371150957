package fi.selbenix.editions

import android.content.Context
import android.widget.Toast
import fi.selbenix.maggio.library.standalone.R

/** Stand-in for the edition reader, which is not included: "opening" an edition shows its title in a toast. */
class EditionPresenter internal constructor(private val context: Context) {
    /**
     * Only shows a long toast with the edition's title; Toast needs a thread with a looper.
     */
    fun present(edition: Edition) {
        Toast.makeText(context, context.getString(R.string.editions_reader_stand_in, edition.title), Toast.LENGTH_LONG).show()
    }
}
