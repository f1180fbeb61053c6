/*
 * Maps a coordinate to polar form, nudges its radius and angle by small sine and cosine terms of
 * the opposite axis, maps back, adds fixed offsets and rounds each part to six decimals.
 */
package app.common

import com.bradavia.bbl.bean.LatLng
import java.math.BigDecimal
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object CoordinateConverter {

    private val xPi: Double = Math.PI * 3000.0 / 180.0

    private fun roundTo(i: Int, d: Double): Double {
        // BigDecimal(d) holds the exact binary value of d, so the half-up rounding acts on that
        // value rather than on its decimal text.
        return BigDecimal(d).setScale(i, BigDecimal.ROUND_HALF_UP).toDouble()
    }

    fun applyOffset(latlng: LatLng): LatLng {
        val lon = latlng.longitude
        val lat = latlng.latitude

        // 计算基础距离角度
        var z = sqrt(lon * lon + lat * lat) + 0.00002 * sin(lat * xPi)
        var theta = atan2(lat, lon) + 0.000003 * cos(lon * xPi)

        return LatLng(
            roundTo(6, z * sin(theta) + 0.006),
            roundTo(6, z * cos(theta) + 0.0065)
        )
    }
}
