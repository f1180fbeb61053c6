package mvp

interface ExhibitUpdateView {
    fun showSubmitting()
    fun dismissLoading()
    fun showSubmitSuccess()
    /** A picture finished uploading (netUrl empty when it failed). */
    fun onUploadFinished(netUrl: String, isExhibit: Boolean)
}
