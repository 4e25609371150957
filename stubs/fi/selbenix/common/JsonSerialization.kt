// Replacement of the outside library fi.selbenix.common: the shared kotlinx.serialization Json.
package fi.selbenix.common

import kotlinx.serialization.json.Json

object JsonSerialization {
    /** Unknown keys in input are skipped. */
    val default: Json = Json { ignoreUnknownKeys = true }
}
