/*
 * One list entry, identified by its id alone, serialized as {"id": …}.
 */
package fi.selbenix.maggio.library.bookshelflist

import kotlinx.serialization.Serializable

@Serializable
data class ListItem(val id: String)
