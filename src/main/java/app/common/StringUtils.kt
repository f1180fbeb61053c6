/*
 * Provides stateless string helpers: validation checks (letter-and-digit mix, blank or null text,
 * digits only, phone numbers), random 16-character IDs, whitespace stripping, and conversion of
 * numbers to Chinese numerals. formatChineseAmount relies on digitsToChinese for both of its
 * parts. numberToChinese keeps its own digit table, with optional financial forms.
 */
package app.common

import java.security.SecureRandom
import java.util.regex.Pattern

object StringUtils {
    /**
     * Lets Java callers reach the object as StringUtils.instance.
     */
    @JvmField val instance = this

    /**
     * 判断是否同时包含字母和数字
     */
    fun isLettersAndDigits(input: String): Boolean {
        // Matches the whole string and needs at least one ASCII letter and one digit, in either
        // order: a1 and 1a pass, abc fails.
        return input.matches(Regex(".*[A-Za-z].*\\d.*|.*\\d.*[A-Za-z].*"))
    }

    /**
     * 生成16位的UID字符串
     */
    fun generateUid(): String {
        val sb = StringBuilder()
        val random = SecureRandom()
        for (i in 0 until 16) {
            // Each position first picks digit, upper case or lower case with equal odds, so any
            // single digit is likelier than any single letter.
            val index = random.nextInt(3)
            when (index) {
                0 -> sb.append(random.nextInt(10)) // 0-9 数字
                1 -> sb.append((random.nextInt(26) + 65).toChar()) // 大写字母
                2 -> sb.append((random.nextInt(26) + 97).toChar()) // 小写字母
            }
        }
        return sb.toString()
    }

    /**
     * 将金额乘以10后的整数部分与百分位数字转为中文并拼接，为"零"的部分省略
     */
    fun formatChineseAmount(amount: Double): String {
        // For 12.34, cents is 1234, the integer part 123 becomes 一百二十三 and the fraction 4 becomes
        // 四, giving 一百二十三四. For 0.5 the result is 五, and 0.0 gives an empty string.
        val cents = Math.round(amount * 100)
        // 转换金额乘以10后的整数部分
        val integerPart = digitsToChinese((cents / 10).toString())

        // 转换百分位数字
        val fractionPart = digitsToChinese((cents % 10).toString())

        val sb = StringBuilder()
        // 拼接整数部分
        if ("零" != integerPart) {
            sb.append(integerPart)
        }

        // 拼接百分位部分
        if ("零" != fractionPart) {
            sb.append(fractionPart)
        }
        return sb.toString()
    }


    /**
     * 数字组切换数字串
     */
    fun digitsToChinese(num: String): String {
        val digits = arrayOf("零", "一", "二", "三", "四", "五", "六", "七", "八", "九")
        val positions = arrayOf("十", "百", "千", "万", "十", "百", "千", "亿", "十", "百", "千")

        val sb = StringBuilder()
        val length = num.length

        for (i in 0 until length) {
            val digit = num[i] - '0'
            // The unit index is the number of digits to the right minus one, so the 1 in 123 takes
            // positions[1], 百. The table covers inputs of up to 12 digits.
            val position = length - 2 - i

            // The last digit never takes a unit, and a zero emits "零" without one unless only
            // zeros follow it, e.g. "105" -> "一百零五".
            if (i != length - 1 && digit != 0) {
                sb.append(digits[digit])
                sb.append(positions[position])
            } else if (digit != 0 || length == 1 || num.substring(i + 1).any { it != '0' }) {
                sb.append(digits[digit])
            }
        }

        return sb.toString()
    }

    /**
     * 将数字转个中文 金额大写
     */
    fun numberToChinese(index: Int, amount: Boolean = false): String {
        // amount selects the financial forms for 1 to 9. Zero is the same in both, and anything
        // outside 0 to 9 gives an empty string.
        return when (index) {
            0 -> "零"
            1 -> if (amount) "壹" else "一"
            2 -> if (amount) "贰" else "二"
            3 -> if (amount) "叁" else "三"
            4 -> if (amount) "肆" else "四"
            5 -> if (amount) "伍" else "五"
            6 -> if (amount) "陆" else "六"
            7 -> if (amount) "柒" else "七"
            8 -> if (amount) "捌" else "八"
            9 -> if (amount) "玖" else "九"
            else -> ""
        }
    }

    /**
     * 为 null、空串，或去掉首尾空白后为 "null"/"NULL" 时返回 true
     */
    fun isBlank(str: String?): Boolean {
        var strLen = 0
        // Characters at or below space count as whitespace, the same rule String.trim uses.
        if (str == null || str.length.also { strLen = it } == 0) {
            return true
        }
        var start = 0
        var end = strLen - 1
        var startFlag = false
        var endFlag = false
        // Trims both ends in one pass, and each flag freezes its side once a visible character is
        // found. For two spaces, null, then one space, the loop stops at start 2 and end 5. The
        // match is case-exact, so Null gives false.
        while (start <= end) {
            if (startFlag == false) {
                if (str[start] <= ' ') {
                    start++
                } else {
                    startFlag = true
                }
            }
            if (endFlag == false && start <= end) {
                if (str[end] <= ' ') {
                    end--
                } else {
                    endFlag = true
                }
            }
            if (startFlag && endFlag) {
                break
            }
        }
        // Whitespace-only input ends with start > end, trims to "", and returns true.
        return start > end || "null" == str.substring(start, end + 1) || "NULL" == str.substring(start, end + 1)
    }

    // 去除首尾空白后判断是否全为数字
    fun isDigits(str: String): Boolean {
        // The star quantifier also accepts an empty or whitespace-only input, which returns true.
        val pattern = Pattern.compile("[0-9]*")
        val isNum = pattern.matcher(str.trim())
        return isNum.matches()
    }

    fun isPhoneNumber(str: String): Boolean {
        // The trimmed input must be 11 ASCII digits beginning with 1.
        if (str.trim().length != 11) return false
        if (!str.trim().startsWith("1")) return false
        val pattern = Pattern.compile("[0-9]*")
        val isNum = pattern.matcher(str.trim())
        return isNum.matches()
    }

    /**
     * 去除所有空白字符和单引号
     */
    fun removeWhitespace(str: String?): String {
        var str = str
        if (str != null) {
            // \s* can match empty text, which removes nothing. Together the branches strip every
            // whitespace run and every single quote, so a 'b' followed by a newline becomes ab.
            str = Pattern.compile("\\s*|\t|\r|\n|'").matcher(str).replaceAll("")
        } else {
            str = ""
        }
        return str ?: ""
    }

}
