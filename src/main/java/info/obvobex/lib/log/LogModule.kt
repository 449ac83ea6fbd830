/*
 * Lets the libraries reach one Logger through the Application object.
 */
package info.obvobex.lib.log

/**
 * Implemented by an Application that gives the libraries a [Logger].
 */
interface LogModule {
    val logger: Logger
}
