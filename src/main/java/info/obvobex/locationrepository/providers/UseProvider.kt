/*
 * Provider choice passed when requesting updates; GPS_AND_NET registers with both providers.
 */
package info.obvobex.locationrepository.providers

/**
 * Which of Android's location providers to listen to.
 */
enum class UseProvider {
    GPS,
    NET,
    GPS_AND_NET
}
