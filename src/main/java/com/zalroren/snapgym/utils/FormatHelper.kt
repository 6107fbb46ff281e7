package com.zalroren.snapgym.utils

object FormatHelper {

    /**
     * Counts below 1000 are shown as they are. Larger ones are cut (not rounded) to one decimal
     * with K or M, and a ".0" is dropped: 999 -> "999", 1000 -> "1K", 1250 -> "1.2K",
     * 999999 -> "999.9K", 3400000 -> "3.4M".
     */
    fun formatCount(count: Int): String {
        // Negative counts fall to the else branch and are printed as they are.
        return when {
            count >= 1_000_000 -> shorten(count, 1_000_000, "M")
            count >= 1_000 -> shorten(count, 1_000, "K")
            else -> count.toString()
        }
    }

    private fun shorten(count: Int, unit: Int, suffix: String): String {
        // Integer math keeps the decimal point a "." whatever the device locale is.
        val tenths = count / (unit / 10)
        val whole = tenths / 10
        val decimal = tenths % 10
        return if (decimal == 0) "$whole$suffix" else "$whole.$decimal$suffix"
    }
}
