/*
 * Looks up a tab group's configuration by its name, possibly finding none.
 */
package fi.selbenix.maggio.library.model

interface TabGroupConfigProvider {
    fun getGroupConfig(name: String?): TabGroupConfig?
}
