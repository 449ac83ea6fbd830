/*
 * Provides display helpers for the new-job screen: a themed color lookup and a readable recurrence
 * sentence. fetchColorResource resolves one attribute to a color, and accentColor uses it for
 * colorAccent. getRecurrenceText builds text from string resources, returning null for a null
 * Recurrence, a null interval or an interval below 1.
 */
@file:JvmName("NewJobActivityKt")

package info.obvobex.lib.jobs

import android.content.Context
import android.util.TypedValue

import info.obvobex.lib.jobs.models.Recurrence

fun Context.fetchColorResource(res: Int): Int {
        val value = TypedValue()

        // The TypedArray is recycled before the color is returned, and getColor falls back to 0
        // when the attribute holds no color.
        with(this.obtainStyledAttributes(value.data, intArrayOf(res))) {
            val color = this.getColor(0, 0)
            recycle()
            return color
        }
    }

@Suppress("DEPRECATION")
fun Context.accentColor(): Int {
    return fetchColorResource(R.attr.colorAccent)
}

// Frequency codes: 1 = hours, 2 = days, 3 = weeks, 5 = weekdays, anything else = months
fun Recurrence?.getRecurrenceText(context: Context): String? =
    this?.interval?.takeIf { it >= 1 }?.let { interval ->
        StringBuilder().run {
            // Interval 1 gives the repeat label with a singular unit. Interval 3 with frequency 2
            // gives the repeat_every label, then "3", then the plural days label.
            if (interval == 1) {
                val label = when (this@getRecurrenceText?.frequency) {
                    2 -> context.getString(R.string.recurrence_day)
                    1 -> context.getString(R.string.recurrence_hour)
                    3 -> context.getString(R.string.recurrence_week)
                    5 -> context.getString(R.string.recurrence_weekday)
                    else -> context.getString(R.string.recurrence_month)
                }
                append(context.getString(R.string.repeat) + " " + label)
            } else {
                val label = "$interval " + when (this@getRecurrenceText?.frequency) {
                    2 -> context.getString(R.string.recurrence_days)
                    1 -> context.getString(R.string.recurrence_hours)
                    3 -> context.getString(R.string.recurrence_weeks)
                    5 -> context.getString(R.string.recurrence_weekdays)
                    else -> context.getString(R.string.recurrence_months)
                }
                append(context.getString(R.string.repeat_every) + " " + label)
            }
            // The end date is added only when present, formatted as full month name, two-digit day
            // and year.
            this@getRecurrenceText?.endDate?.let {
                append(" " + context.getString(R.string.until) + " " + it.toString("MMMM dd, yyyy"))
            }
            toString()
        }
    }
