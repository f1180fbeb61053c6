package app.common

/** The answer of the Alipay SDK's payV2: a map whose "resultStatus" is "9000" on success. */
class PayResult(private val raw: Map<String, String>?) {
    var resultStatus: String? = null

    fun parseResult() {
        resultStatus = raw?.get("resultStatus")
    }
}
