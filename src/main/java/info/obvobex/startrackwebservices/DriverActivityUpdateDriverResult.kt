/*
 * Sends the edited driver fields to the API, with the expiration turned into a "yyyy-MM-dd"
 * string.
 */
package info.obvobex.startrackwebservices

import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.UpdateDriverResponse

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

suspend fun DriverActivity.updateDriverResult(
    expirationMillis: Long,
    app: StartrackApp,
    driverId: Long,
    firstname: String,
    lastname: String,
    mobileNumber: String,
    driverLicense: String
) : UpdateDriverResponse {
    // Formatted in the default time zone. Because expirationMillis is local midnight, the string
    // carries the same calendar day the user picked; for example, a day picked at local midnight
    // in UTC−5 is not shifted to the previous day. The locale only affects how the digits are
    // written.
    val desiredExpiry = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(expirationMillis))
    return app.api.updateDriver(driverId, firstname, lastname, mobileNumber, driverLicense, desiredExpiry)
}
