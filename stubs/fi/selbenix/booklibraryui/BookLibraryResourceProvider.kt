// Stand-in for the books UI library (not served here): what it asks the app for its looks.
package fi.selbenix.booklibraryui

interface BookLibraryResourceProvider {
    val tintColor: Int?
}
