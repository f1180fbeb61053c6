package app.common

import org.junit.Assert.assertEquals
import org.junit.Test

/** The money rules that prices, cart totals and balances are shown and added with. */
class NumberFormatterTest {

    @Test
    fun amountsRoundHalfUpToTwoPlacesAndDropTrailingZeros() {
        assertEquals("1.01", NumberFormatter.formatDouble(1.005))
        assertEquals("2", NumberFormatter.formatDouble(2.0))
        assertEquals("2.5", NumberFormatter.formatDouble(2.50))
        assertEquals(3.46, NumberFormatter.scaleString("3.455"), 0.0)
        // A blank setting, spaces alone included, counts as zero.
        assertEquals(0.0, NumberFormatter.scaleString(" "), 0.0)
    }

    @Test
    fun productsAndDifferencesCarryNoBinaryNoise() {
        assertEquals(0.3, NumberFormatter.multiplyDouble(0.1, 3.0), 0.0)
        assertEquals(0.2, NumberFormatter.subtractDouble(0.3, 0.1), 0.0)
    }
}
