package fi.selbenix.maggio.library.news

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Formats article dates as day and time, with a 24-hour or 12-hour clock as the device is set. */
class DateFormatter(private val is24HourFormat: Boolean) {
    fun getFormattedDate(date: Date?): String? {
        date ?: return null
        // Day and month have no leading zero. In the 12-hour form, 14:07 becomes 2:07 with the
        // locale's PM marker.
        val pattern = if (is24HourFormat) "d.M.yyyy HH:mm" else "d.M.yyyy h:mm a"
        // SimpleDateFormat is not thread-safe, so a new one is made on each call.
        return SimpleDateFormat(pattern, Locale.getDefault()).format(date)
    }
}

/** Gives the date text shown with an article, or null when it has none. */
interface NewsArticleDateFormatting {
    fun formatDate(article: NewsArticle): String?
}
