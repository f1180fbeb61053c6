/*
 * Declares callbacks for receiving a payment result with its type and for showing a message.
 */
package app.pay

interface PayView {

    fun onPayResult(result: String, payType: Int)

    fun showMessage(message: String)
}
