/*
 * Three states a wizard button can take: enabled, disabled or finished.
 */
package info.obvobex.formslib.wizard

enum class ButtonState {
    ENABLED,
    DISABLED,
    FINISHED
}
