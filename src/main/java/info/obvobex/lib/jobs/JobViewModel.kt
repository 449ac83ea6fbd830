package info.obvobex.lib.jobs

import info.obvobex.apirepository.model.JobCustomFieldSchema

/**
 * Largest power of two an Int can hold, 2^30 = 1073741824; sizes at or above it fall through to
 * Int.MAX_VALUE.
 */
private const val INT_MAX_POWER_OF_TWO: Int = Int.MAX_VALUE / 2 + 1

/**
 * Boolean properties always get yesString or noString, with anything but true giving noString;
 * other properties are skipped when their value is missing or null.
 */
internal fun JobCustomFieldSchema.generateCustomFieldsWithDefaults(
    customFields: Map<String, Any?>,
    yesString: String,
    noString: String,
): Map<String, String> {
    val result = mutableMapOf<String, String>()

    for ((k, v) in properties) {
        val valueString = if (v.type == "boolean") {
            if (customFields[k] == true) yesString else noString
        } else {
            customFields[k]?.toString()
        }
        valueString?.let { result[k] = it }
    }

    return result
}

@PublishedApi
internal inline fun <K, V, R : Any> Map<out K, V>.mapValuesNotNull(transform: (Map.Entry<K, V>) -> R?): Map<K, R> =
    mapValuesNotNullTo(LinkedHashMap(mapCapacity(size)), transform)

@PublishedApi
internal inline fun <K, V, R : Any, M : MutableMap<in K, in R>> Map<out K, V>.mapValuesNotNullTo(destination: M, transform: (Map.Entry<K, V>) -> R?): M {
    for (element in this.entries) {
        val transformed = transform(element)
        if (transformed != null) {
            destination[element.key] = transformed
        }
    }
    return destination
}

@PublishedApi
internal fun mapCapacity(expectedSize: Int): Int = when {
    // We are not coercing the value to a valid one and not throwing an exception. It is up to the caller to
    // properly fill the result map and implement it in a way that respects the expected size.
    expectedSize < 0 -> expectedSize
    expectedSize < 3 -> expectedSize + 1
    expectedSize < INT_MAX_POWER_OF_TWO -> ((expectedSize / 0.75F) + 1.0F).toInt()
    // This is capped as per implementation, undefined if larger than int.max
    else -> Int.MAX_VALUE
}
