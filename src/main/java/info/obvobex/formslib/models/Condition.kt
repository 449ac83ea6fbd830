/*
 * Enumerates comparison conditions, each rendered by toString as a lower camel case word.
 */
package info.obvobex.formslib.models

enum class Condition {
    EQUALS,
    NOT_EQUALS,
    UNKNOWN;
    override fun toString(): String {
        return when(this){
            EQUALS -> "equals"
            NOT_EQUALS -> "notEquals"
            UNKNOWN -> "unknown"
        }
    }
}
