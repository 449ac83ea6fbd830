/*
 * Text for alert rows and for their search, shared by both alert adapters. It covers the message
 * with HTML markup and outer whitespace removed (a null message gives an empty string) and the
 * asset description when the fleet holds the vehicle. It also gives the rule name, which falls
 * back to the system-alerts text while preferences are unloaded or the rule is unknown.
 */
package info.obvobex.startrackwebservices.adapters

import android.content.Context
import android.text.format.DateUtils

import androidx.core.text.HtmlCompat

import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.Alert

/**
 * The alert's message as plain text; the server may send it as HTML (a ticket link).
 */
internal fun Alert.plainMessage(): String =
    message?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim() } ?: ""

/**
 * Date and time together, in the device's locale and time zone.
 */
internal fun Alert.dateText(context: Context): String =
    DateUtils.formatDateTime(context, timestampInMillis(), DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)

/**
 * The description of the alert's asset, when the fleet holds it.
 */
internal fun StartrackApp.assetName(alert: Alert): String? = currentVehiclesData[alert.vehicleId()]?.description

/**
 * The name of the alert's rule; alerts of no known rule are system alerts.
 */
internal fun StartrackApp.ruleName(alert: Alert): String =
    preferences?.rules?.get(alert.ruleId.toLong()) ?: getString(R.string.system_alerts)
