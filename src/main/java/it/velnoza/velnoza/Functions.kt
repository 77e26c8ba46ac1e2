package it.velnoza.velnoza

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * roundDouble goes through BigDecimal.valueOf, the double's shortest decimal string, so
 * roundDouble(2.675, 2) gives 2.68.
 */
object Functions {
    /** The value rounded half up to the given number of decimal places. */
    @JvmStatic
    fun roundDouble(value: Double, places: Int): Double =
        BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).toDouble()
}
