/*
 * Returns today's date in the device time zone as days since 1970-01-01.
 */
package com.branevia.tahfiz.data

import java.time.LocalDate

object Day {
    fun today(): Long = LocalDate.now().toEpochDay()
}
