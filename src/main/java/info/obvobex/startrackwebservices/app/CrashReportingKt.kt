/*
 * Shapes URLs and cookie values for crash-report breadcrumbs. One helper splits the query
 * parameters out of a URL, another removes them from it, and a third hides the second half of a
 * string.
 */
package info.obvobex.startrackwebservices.app

import okhttp3.HttpUrl

/**
 * A single-valued parameter maps to its value, while a repeated one maps to the whole list. For
 * example, ?a=1&b=2&b=3 gives {a=1, b=[2, 3]}.
 */
internal fun HttpUrl.buildQueryParams(): Map<String, Any?> {
    val params = mutableMapOf<String, Any>()
    queryParameterNames().forEach { name ->
        val values = queryParameterValues(name)
        if (values.size == 1) {
            params[name] = values.first()
        } else {
            params[name] = queryParameterValues(name)
        }
    }
    return params
}

internal fun HttpUrl.sanitizeUrl(): String {
    val builder = newBuilder()
    queryParameterNames().forEach { name ->
        builder.removeAllQueryParameters(name)
    }
    return builder.build().toString()
}

/**
 * Characters from index length/2 onward are replaced. For example, "abcde" has a half of 2, giving
 * "ab***". Odd lengths mask the extra character, and an empty string stays empty.
 */
internal fun String.maskHalf(maskChar: Char = '*'): String {
    val halfStringLen = length / 2
    return mapIndexed { index: Int, c: Char ->
        if (index >= halfStringLen) {
            maskChar
        } else {
            c
        }
    }.joinToString("")
}
