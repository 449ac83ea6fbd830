package info.obvobex.formslib.wizard

/**
 * Take elements while [predicate] returns true, and
 * include the element that makes the [predicate] return false.
 *
 * Useful as an alternative to `takeUntil` when implementing
 * a selector and matching a value, for example
 */
fun <T> Iterable<T>.takeWhileInclusive(predicate: (T) -> Boolean): List<T> {
    val list = ArrayList<T>()
    val outerIterator = iterator()
    while (outerIterator.hasNext()) {
        val element = outerIterator.next()
        val isProcessable = predicate(element)
        // Added before the check so the first failing element is kept: [1, 2, 5, 3] with { it < 3
        // } gives [1, 2, 5].
        list.add(element)
        if (!isProcessable) {
            break
        }
    }
    return list
}
