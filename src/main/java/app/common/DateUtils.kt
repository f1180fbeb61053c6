package app.common

import com.bradavia.bbl.bean.DateInfo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Dates as the server writes them ("yyyy-MM-dd HH:mm:ss", sometimes with a trailing ".0"), and
 * the patterns the screens format and parse with. Patterns can be read as fields or getters.
 */
object DateUtils {
    @JvmField val instance = this
    const val datePattern = "yyyy-MM-dd"
    const val dateTimePattern = "yyyy-MM-dd HH:mm:ss"
    const val millisPattern = "yyyy-MM-dd HH:mm:ss"
    const val minutePattern = "yyyy-MM-dd HH:mm"
    const val timePattern = "HH:mm:ss"

    fun getDatePattern() = datePattern
    fun getDateTimePattern() = dateTimePattern
    fun getMillisPattern(): String? = millisPattern
    fun getTimePattern() = timePattern

    private fun formatter(pattern: String) = SimpleDateFormat(pattern, Locale.CHINA)

    fun formatMillis(millis: Long, pattern: String): String = formatter(pattern).format(Date(millis))

    fun format(millis: Long, pattern: String): String = formatMillis(millis, pattern)

    fun formatDate(date: Date, pattern: String): String = formatter(pattern).format(date)

    fun formatNow(): String = formatMillis(System.currentTimeMillis(), datePattern)

    fun now(): String = formatNow()

    fun getCurrentDate(): String = formatNow()

    /** The time of a date string, in millis; 0 when it does not parse. */
    fun parseMillis(text: String?, pattern: String?): Long =
        try { formatter(pattern ?: millisPattern).parse(text ?: "")?.time ?: 0L } catch (e: Exception) { 0L }

    fun parseCalendar(text: String?, pattern: String): Calendar =
        Calendar.getInstance().apply { timeInMillis = parseMillis(text, pattern) }

    fun getCalendar(millis: Long, pattern: String): Calendar = parseCalendar(formatMillis(millis, pattern), pattern)

    /** The date [amount] days after a "yyyy-MM-dd" date (before it when negative). */
    fun addDays(date: String, amount: Int): String = add(date, Calendar.DAY_OF_MONTH, amount)

    fun addMonths(date: String, amount: Int): String = add(date, Calendar.MONTH, amount)

    private fun add(date: String, field: Int, amount: Int): String {
        val calendar = parseCalendar(date, datePattern)
        calendar.add(field, amount)
        return formatMillis(calendar.timeInMillis, datePattern)
    }

    /** "2024-05-01 10:00:00.0" -> "2024-05-01 10:00:00". */
    fun getBeforeDot(text: String?): String = text?.substringBefore('.') ?: ""

    /** "2024-05-01 10:00:00" -> "2024-05-01". */
    fun getDatePart(text: String?): String = text?.trim()?.substringBefore(' ') ?: ""

    /** "2024-05-01 10:00:00.0" -> "10:00:00". */
    fun getTimePart(text: String?): String = getBeforeDot(text).trim().substringAfter(' ', "")

    /** A day for the scan-history picker: its date, its "MM-dd" and its weekday. */
    fun getDateInfo(millis: Long): DateInfo = DateInfo().apply {
        dateTime = formatMillis(millis, datePattern)
        showDate = formatMillis(millis, "MM-dd")
        week = formatMillis(millis, "EEEE")
    }

    /** A countdown as "HH:mm:ss", hours going past 24. */
    fun formatDuration(millis: Long): String {
        val seconds = millis / 1000
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
    }
}
