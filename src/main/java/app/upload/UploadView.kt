/*
 * Callbacks through which the upload presenter reports uploads, submission, loading and settings.
 */
package app.upload

interface UploadView {
    fun onImageUploaded(url: String, sImagePath: String)
    fun onSubmitSuccess()
    fun showLoading(msg: String)
    fun hideLoading()
    fun setRegisterPhone(flag: String)
    fun showRegisterPhone(msg: String)
}
