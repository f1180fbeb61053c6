/*
 * Receives submitApply outcomes; data holds the sheet number or an error message.
 */
package wallet

interface WalletView {
    fun onSubmitResult(resultCode: Int, money: Double, data: String)
}
