/*
 * A one-method callback that map screens implement, so a caller can make them refresh their map
 * type.
 */
package info.obvobex.startrackwebservices.fragments

/**
 * A screen with a map that follows the stored map type when it changes.
 */
interface UpdatableMap {
    fun updateMapType()
}
