// Replacement of the outside library fi.selbenix.common: the system clock.
package fi.selbenix.common

import java.util.Date

class NormalClock {
    fun now(): Date = Date()
}
