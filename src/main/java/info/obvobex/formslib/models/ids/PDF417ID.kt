/*
 * Declares a memberless abstract base type that CRID extends.
 */
package info.obvobex.formslib.models.ids

abstract class PDF417ID
