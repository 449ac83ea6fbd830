/*
 * Empty marker interface that declares no members for implementers to provide.
 */
package info.obvobex.formslib.models

interface CompletedItem
