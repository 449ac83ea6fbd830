/*
 * Callback for the result of a runtime permission request.
 */
package info.obvobex.formslib.wizard.model

interface RequestPermissionListener {
    fun onRequestPermission(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
}
