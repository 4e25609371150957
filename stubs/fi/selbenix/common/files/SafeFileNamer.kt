// Replacement of the outside library fi.selbenix.common: file names made from URLs.
package fi.selbenix.common.files

import java.security.MessageDigest

object SafeFileNamer {
    /**
     * A name of letters, digits, '-' and '_' from the URL, ended by a hash of the whole URL so that
     * different URLs get different names; null for a blank URL.
     */
    fun uniqueFileSystemSafePathComponentFromUrl(url: String): String? {
        if (url.isBlank()) return null
        val readable = url.substringAfter("://").replace(Regex("[^A-Za-z0-9_-]+"), "_").take(60)
        val hash = MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        return readable + "-" + hash.take(16)
    }
}
