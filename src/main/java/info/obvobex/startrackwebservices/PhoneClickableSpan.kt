/*
 * A click builds a tel: URI from the phone string as given and starts it from the activity;
 * ACTION_DIAL only fills in the dialer and places no call.
 */
package info.obvobex.startrackwebservices

import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.view.View

/**
 * Clickable span which opens the dialer with a prefilled number
 */
class PhoneClickableSpan(
    private val phone: String,
    private val activity: PlaceProfileActivity
) : ClickableSpan() {

    override fun onClick(widget: View) {
        val callIntent = Intent(Intent.ACTION_DIAL)
        callIntent.data = Uri.parse("tel:$phone")
        activity.startActivity(callIntent)
    }
}
