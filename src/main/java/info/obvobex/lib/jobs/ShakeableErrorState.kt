/*
 * Three display states for an error: show, hide, or show-or-shake.
 */
package info.obvobex.lib.jobs

enum class ShakeableErrorState {
    SHOW,
    HIDE,
    SHOW_OR_SHAKE
}
