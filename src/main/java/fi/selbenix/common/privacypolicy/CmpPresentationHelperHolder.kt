package fi.selbenix.common.privacypolicy

/** The [CmpPresentationHelper] of the activity now on screen, if any. */
object CmpPresentationHelperHolder {
    @Volatile
    private var presentationHelper: CmpPresentationHelper? = null

    @JvmStatic
    fun setPresentationHelper(presentationHelper: CmpPresentationHelper?) {
        this.presentationHelper = presentationHelper
    }

    @JvmStatic
    fun presentationHelper(): CmpPresentationHelper? = presentationHelper
}
