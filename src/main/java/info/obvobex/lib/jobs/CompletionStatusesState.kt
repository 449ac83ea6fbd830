/*
 * Models mutually exclusive states as a sealed hierarchy: three singleton states, plus one
 * carrying a POI name and one carrying a count.
 */
package info.obvobex.lib.jobs

sealed class CompletionStatusesState {
    object Loading : CompletionStatusesState()

    object Enabled : CompletionStatusesState()

    object GettingLocation : CompletionStatusesState()

    data class OutsidePoi(val poiName: String) : CompletionStatusesState()

    data class FormsNotFilled(val count: Int) : CompletionStatusesState()
}
