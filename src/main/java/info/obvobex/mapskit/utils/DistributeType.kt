/*
 * Names the two service backends; each name is saved to preferences and read back with valueOf, so
 * renaming breaks saved values.
 */
package info.obvobex.mapskit.utils

enum class DistributeType {
    GOOGLE_SERVICES,
    HUAWEI_SERVICES,
}
