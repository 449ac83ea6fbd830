/*
 * Holds table names: one inside the object, one at top level.
 */
package info.obvobex.lib.pois.data

/**
 * Table names of the library's Room entities.
 */
object LibraryConstants {
    const val POI_GROUPS_TABLE_NAME = "poi_groups"
}

const val POI_IMAGES_TABLE_NAME = "poi_images"
