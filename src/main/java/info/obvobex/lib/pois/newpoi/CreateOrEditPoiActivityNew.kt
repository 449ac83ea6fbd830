/*
 * Offers a phone-number cleaner and a way to run a callback once a Deferred completes.
 */
package info.obvobex.lib.pois.newpoi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

/**
 * Replaces all symbols that are not numbers besides the '+' char
 */
fun String.replaceSymbolsInPhone(): String {
    // For example, " +49 30-12 " becomes "+493012".
    return trim().replace(Regex("[^+0-9]"), "")
}

fun <T> Deferred<T>.then(scope: CoroutineScope = GlobalScope + Dispatchers.Main, block: (T) -> Unit) {
    // By default the block runs on the main dispatcher after await. If await throws, the block is
    // not run.
    scope.launch { block(this@then.await()) }
}
