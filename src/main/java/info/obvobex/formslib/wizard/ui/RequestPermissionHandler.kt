/*
 * Lets fragments check and request permissions and register a listener, or null, for the results.
 */
package info.obvobex.formslib.wizard.ui

import info.obvobex.formslib.wizard.model.RequestPermissionListener

interface RequestPermissionHandler {
     fun setRequestPermissionListener(requestPermissionListener: RequestPermissionListener?)
     fun requestPermission(permissions: Array<String>, requestCode: Int)
     fun hasPermission(permission: String) : Boolean
}
