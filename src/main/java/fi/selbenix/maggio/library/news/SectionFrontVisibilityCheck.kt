/*
 * Reports whether the section front for this download's URL is visible, asking the shared tracker
 * on every call.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.Provider

internal class SectionFrontVisibilityCheck(private val download: URLDownload) : Function0<Boolean> {
    override fun invoke(): Boolean {
        return Provider.sectionFrontVisibilityTracker.isSectionFrontVisible(download.url.toString())
    }
}
