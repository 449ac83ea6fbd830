package info.obvobex.formslib.wizard.model

/**
 * BranchPage calls onPageTreeChanged on every data change, because its selection picks the pages
 * that follow.
 */
interface ModelCallbacks {
    /** Called when data has changed, but page tree has not been modified.  */
    fun onPageDataChanged(page: Page?)

    /**
     * Called when the page order has been changed: Pages have been inserted, deleted, etc.
     */
    fun onPageTreeChanged()
}
