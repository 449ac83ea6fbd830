package info.obvobex.lib.jobs

import android.content.Context
import android.graphics.Color

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

import info.obvobex.lib.log.Logger

import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil

fun validatePhoneNumber(context: Context, phoneNumber: String?, logger: Logger? = null): Boolean {
    if(phoneNumber == null || phoneNumber.isBlank()) {
        logger?.w("Invalid phone number $phoneNumber")
        return false
    }


    // Only NumberParseException is caught; other exceptions propagate to the caller.
    try {
        val phoneUtil = PhoneNumberUtil.createInstance(context)
        // Numbers without a country code are parsed as Guatemalan numbers
        val parsedPhone = phoneUtil.parse(phoneNumber, "GT")
        // A number counts as valid when a non-blank national significant number can be extracted;
        // full validity rules are not checked.
        val valid = phoneUtil.getNationalSignificantNumber(parsedPhone).isNotBlank()
        if(!valid) {
            logger?.w("Invalid phone number $parsedPhone")
        }
        return valid
    }catch (e: NumberParseException) {
        logger?.w("Failed to parse phone number $phoneNumber", e)
        return false
    }
}

fun String?.parseColor(context: Context, @ColorRes defaultColorRes: Int = R.color.poi_without_group,
                       logger: Logger? = null): Int {
    // Null or empty strings fall back to the default colour without logging.
    return if(this == null || this.isEmpty())
        ContextCompat.getColor(context, defaultColorRes)
    else
        try {
            Color.parseColor(this)
        }catch (e: Exception) {
            logger?.w("Failed to parse color $this")
            ContextCompat.getColor(context, defaultColorRes)
        }
}
