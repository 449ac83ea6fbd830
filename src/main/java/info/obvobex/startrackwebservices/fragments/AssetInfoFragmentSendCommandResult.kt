/*
 * Sends a named command with its string parameters for the fragment's asset through the
 * application's API, and returns whatever that call returns.
 */
package info.obvobex.startrackwebservices.fragments

import info.obvobex.startrackwebservices.app.StartrackApp

internal class AssetInfoFragmentSendCommandResult(
    private val fragment: AssetInfoFragment,
    private val command: String,
    private val params: Map<String, String>
) {
    suspend operator fun invoke() =
        (fragment.requireContext().applicationContext as StartrackApp)
            .api
            .sendCommand(fragment.asset.id, command, params)
}
