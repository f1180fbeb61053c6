/*
 * Provides BigDecimal-based rounding, formatting and arithmetic for doubles and numeric strings.
 * The format methods round half up to a scale and then trim zeros into display text. The scale
 * methods round the same way but return a Double. BigDecimal.valueOf goes through the double's
 * decimal string, so 0.1 times 3 gives 0.3 rather than 0.30000000000000004.
 */
package app.common

import java.math.BigDecimal

object NumberFormatter {
    @JvmField val instance = this
    // Strips at most two trailing zeros and then a trailing decimal point
    private fun trimTrailingZeros(numStr: String): String {
        var s = numStr
        // With the default scale of 2, "1.50" becomes "1.5" and "2.00" becomes "2". With scale 3,
        // "1.000" only becomes "1.0".
        if (s.contains(".")) {
            if (s.endsWith("0")) s = s.substring(0, s.length - 1)
            if (s.endsWith("0")) s = s.substring(0, s.length - 1)
            if (s.endsWith(".")) s = s.substring(0, s.length - 1)
        }
        return s
    }

    fun formatDouble(value: Double, scale: Int = 2): String {
        val bd = BigDecimal.valueOf(value)
        val div = BigDecimal(1)
        // Dividing by 1 to a given scale rounds half up, so 2.345 becomes "2.35". A scale of 0 or
        // less skips rounding: 12.345 stays "12.345".
        val result = if (scale <= 0) bd.toPlainString() else bd.divide(div, scale, BigDecimal.ROUND_HALF_UP).toString()
        return trimTrailingZeros(result)
    }


    fun formatString(dou: String, scale: Int = 2): String {
        // Blank input counts as zero. Text that is not a number throws NumberFormatException.
        val bd = BigDecimal(if (StringUtils.isBlank(dou)) "0.0" else dou)
        val div = BigDecimal(1)
        val result = if (scale <= 0) bd.toPlainString() else bd.divide(div, scale, BigDecimal.ROUND_HALF_UP).toString()
        return trimTrailingZeros(result)
    }

    fun scaleDouble(value: Double, scale: Int = 2): Double {
        val bd = BigDecimal.valueOf(value)
        val div = BigDecimal(1)
        // A scale of 0 or less returns the input unchanged.
        return (if (scale <= 0) value else bd.divide(div, scale, BigDecimal.ROUND_HALF_UP)).toDouble()
    }

    fun scaleString(dou: String, scale: Int = 2): Double {
        val bd = BigDecimal(if (StringUtils.isBlank(dou)) "0.0" else dou)
        val div = BigDecimal(1)
        return (if (scale <= 0) bd else bd.divide(div, scale, BigDecimal.ROUND_HALF_UP)).toDouble()
    }

    fun multiplyDouble(a: Double, b: Double): Double {
        return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).toDouble()
    }

    fun intString(value: Double): String {
        // Truncates toward zero, so -2.7 gives "-2".
        return value.toInt().toString()
    }

    fun parseIntSafe(dou: String): Int {
        // Blank input gives 0. Text with a fraction, such as "1.5", throws NumberFormatException.
        return if (StringUtils.isBlank(dou)) 0 else dou.toInt()
    }

    fun multiplyScaled(a: Double, b: Double, scale: Int): Double {
        val bd1 = BigDecimal.valueOf(a)
        val bd2 = BigDecimal.valueOf(b)
        val div = BigDecimal(1)
        return bd1.multiply(bd2).divide(div, scale, BigDecimal.ROUND_HALF_UP).toDouble()
    }

    fun subtractDouble(a: Double, b: Double): Double {
        return BigDecimal.valueOf(a).subtract(BigDecimal.valueOf(b)).toDouble()
    }
}
