/*
 * Maps one integer from SupplierUrls.getClientNo() to flags, limits and categories by testing it
 * against fixed number sets. Nothing is cached, so every method reads the current value at call
 * time. Methods that store it in a local use that one value for all their comparisons. The value
 * -1 gets its own result in several methods.
 */
package app.session

import app.common.SharedPrefs
import app.net.SupplierUrls

object StatusChecker {
    @JvmField val instance = this

    /**
     * The only source of the value for every check below.
     */
    private fun getStatusValue(): Int = SupplierUrls.getClientNo()

    fun isValidOrderStatus(): Boolean {
        val status = getStatusValue()
        // Returns true for any value outside the fifteen listed, including -1.
        return status !in setOf(3, 4, 6, 8, 11, 16, 35, 39, 51, 53, 79, 25, 26, 32, 33)
    }

    fun isOrderClosed(): Boolean = getStatusValue() == 8

    fun getMaxConcreteValue(): Int {
        // Example: 11 gives 2500, 14 or 16 gives 9999, and any other value, such as -1, gives 99.
        return when (getStatusValue()) {
            11 -> 2500
            14, 16 -> 9999
            else -> 99
        }
    }

    /**
     * Returns false only for -1; isValidStatus applies the same test.
     */
    fun isStatusSet(): Boolean = getStatusValue() != -1

    fun isSpecialPaymentStatus(): Boolean = getStatusValue() == 3

    fun isPendingStatus(): Boolean {
        val status = getStatusValue()
        return status == 0 || status == 1 || status == 2 || status == 3
    }

    fun isValidStatus(): Boolean = getStatusValue() != -1

    fun getStatusGroup(): Int {
        // No number appears in two branches. Example: 23 gives 0, 6 gives 1, -1 gives 3, and 5
        // falls to 2.
        return when (getStatusValue()) {
            6, 8, 61, 68, 41, 42 -> 1
            23 -> 0
            26, 27, 28 -> 1
            37, 38, 39 -> 1
            -1 -> 3
            else -> 2
        }
    }

    fun getOrderStatusCategory(): Int {
        // Each listed number belongs to one branch only. Example: 3 gives 2, 79 gives 3, 70 gives
        // 4, 36 gives 6, 25 gives 0, and unlisted values like 0 or -1 give 1.
        return when (getStatusValue()) {
            3 -> 2
            8, 11, 14, 26, 32, 40, 41, 45, 79 -> 3
            23, 67, 70, 76 -> 4
            6, 16, 31, 35, 37, 38, 57, 58, 59, 64, 66, 83 -> 5
            24, 36, 44, 48, 55, 80, 81 -> 6
            12, 15, 25, 28, 30, 39, 42, 43, 49, 50, 51, 52, 54, 56, 60, 65, 68, 69, 72, 73, 74, 75, 77, 84 -> 0
            else -> 1
        }
    }

    fun isLevelOneStatus(): Boolean {
        val status = getStatusValue()
        return status == 0 || status == 1 || status == 2 || status == 36 || status == 78
    }

    fun isStatusNotClosed(): Boolean = getStatusValue() != 14

    fun isStatusSixteen(): Boolean = getStatusValue() == 16

    fun isStatusSix(): Boolean = getStatusValue() == 6

    fun isLevelTwoStatus(): Boolean {
        val status = getStatusValue()
        return status == 6 || status == 11 || status == 28 || status == 35
    }

    /**
     * True only for 11; isShippingStatus and isReceivedStatus return the same result.
     */
    fun isRefundPending(): Boolean = getStatusValue() == 11

    fun isShippingStatus(): Boolean = getStatusValue() == 11

    fun isReceivedStatus(): Boolean = getStatusValue() == 11

    fun isSpecificStatus(): Boolean {
        val status = getStatusValue()
        return status == 25 || status == 33
    }

    fun isActionStatus(): Boolean = getStatusValue() == 25

    /**
     * 获取站点URL前缀
     */
    fun getSiteUrlPrefix(): String {
        val code = getStatusValue()
        val defaultType = "http://"
        val codeType = "https://"
        return SharedPrefs.instance.getStringOr("httpType", if (code in listOf(39, 42, 49, 56, 64)) codeType else defaultType)
    }

    fun getStatusFlag(): Int {
        // Example: -2 gives 2, -1 gives 1, and every other value gives 0.
        return when (getStatusValue()) {
            -2 -> 2
            -1 -> 1
            else -> 0
        }
    }

    fun isPaymentCompleted(): Boolean {
        val status = getStatusValue()
        return status == 3 || status == 23
    }

    fun isNotClosed(): Boolean = getStatusValue() != 14

    fun isEarlyStatus(): Boolean {
        val status = getStatusValue()
        return status == 0 || status == 1 || status == 2 || status == 3 || status == 12
    }

    fun isPrimaryStatus(): Boolean {
        val status = getStatusValue()
        return status == 0 || status == 1 || status == 2 || status == 6 || status == 23 || status == 28 || status == 59 || status == 68 || status == 71
    }

    /**
     * True for every value except 3.
     */
    fun isSpecificReachedStatus(): Boolean = getStatusValue() != 3

    fun isStatusCompleted(): Boolean {
        val status = getStatusValue()
        return status == 6 || status == 14 || status == 35
    }

    fun isLevelThreeStatus(): Boolean {
        val status = getStatusValue()
        return status == 0 || status == 1 || status == 2 || status == 16 || status == 36 || status == 40
    }

    fun isLevelFourStatus(): Boolean {
        val status = getStatusValue()
        return status == 0 || status == 1 || status == 2 || status == 41
    }

    fun isLevelFiveStatus(): Boolean {
        val status = getStatusValue()
        return status == 3 || status == 12 || status == 14 || status == 66
    }

    fun getSiteFactorValue(): Double {
        // Example: -1 gives 10.0; any other value, including 0, gives 11.0.
        return if (getStatusValue() == -1) 10.0 else 11.0
    }

    fun isBasicVersionStatus(): Boolean {
        val status = getStatusValue()
        return status == 0 || status == 1 || status == 2
    }

    fun isSpecialStatus(): Boolean {
        val status = getStatusValue()
        // False only for 3, 14 and 51; every other value, including -1, gives true.
        return status != 3 && status != 14 && status != 51
    }
}
