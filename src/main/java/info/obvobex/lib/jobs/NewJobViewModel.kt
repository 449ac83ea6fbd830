package info.obvobex.lib.jobs

import info.obvobex.lib.jobs.models.JobJsonSchemaItem
import java.math.BigDecimal

fun sumNumericProperties(
    properties: Map<String, JobJsonSchemaItem>?,
    values: Map<String, Any>?,
    sumNumericProperties: Boolean?
): BigDecimal? {
    // Summing is opt-in: anything but an explicit true, or no schema, yields null rather than
    // zero.
    if (sumNumericProperties != true || properties == null) {
        return null
    }

    var sum = BigDecimal(0)
    properties.forEach { (key, item) ->
        when (item.type) {
            "integer", "number" -> {
                // Missing or unparsable values count as zero, so {"a":"2.5","b":"x"} sums to 2.5.
                val value = values?.get(key)?.toString()?.toBigDecimalOrNull() ?: BigDecimal(0)
                sum += value
            }
            else -> {}
        }
    }

    return sum
}
