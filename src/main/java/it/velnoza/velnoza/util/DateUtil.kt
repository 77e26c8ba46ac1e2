/*
 * Formats a Date with any SimpleDateFormat pattern under Locale.ROOT, not the device's locale.
 */
package it.velnoza.velnoza.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtil {
    @JvmStatic
    fun formatDate(pattern: String, date: Date): String = SimpleDateFormat(pattern, Locale.ROOT).format(date)
}
