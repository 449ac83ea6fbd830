/*
 * Exposes one FormsRepository to code that depends on this module.
 */
package info.obvobex.formslib.repository

interface FormsModule {
    val formsRepository: FormsRepository
}
