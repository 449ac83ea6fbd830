package info.obvobex.formslib

/**
 * Callback to persist the form's state
 */
internal interface PersistFormStateListener {

    /**
     * Saves the instance state of the current form.
     */
    fun saveState()
}
