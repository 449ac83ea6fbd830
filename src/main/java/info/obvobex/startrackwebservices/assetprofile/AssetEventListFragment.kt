/*
 * Shows the events of one asset through the Compose EventsView, hosted in a fragment. newInstance
 * stores the asset in the arguments bundle under ARG_ASSET, onCreate reads it back, and
 * onCreateView builds a ComposeView that renders it inside SupervisorTheme on a full-size Surface.
 * When no asset is present, the returned view has no content.
 */
package info.obvobex.startrackwebservices.assetprofile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.fragment.app.Fragment

import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.ui.theme.SupervisorTheme

/**
 * A fragment showing the events of an asset.
 */
class AssetEventListFragment() : Fragment() {

    /**
     * Null until onCreate reads the arguments. It stays null if the fragment was made without
     * newInstance.
     */
    private var asset: AssetModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Fragment arguments are kept when the system recreates the fragment, so the asset
            // comes back without extra saved state.
            asset = it.getParcelable(ARG_ASSET)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = ComposeView(requireContext()).apply {

            // Ties disposal to the view's lifecycle rather than the fragment's, so the composition
            // is released when the view is destroyed even if the fragment instance lives on.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner)
            )

            // With no asset, setContent is never called and an empty ComposeView is returned.
            asset?.let {
                setContent {
                    SupervisorTheme {
                        Surface(
                            modifier = Modifier.fillMaxSize(),
                            color = MaterialTheme.colors.background
                        ) {
                            EventsView(requireContext(), it)
                        }
                    }
                }
            }
        }
        return view
    }

    companion object {

        /**
         * newInstance and onCreate must use this same key, or the asset is never found.
         */
        const val ARG_ASSET = "asset"

        /**
         * The system recreates fragments through the empty constructor, so only the arguments
         * bundle carries the asset across recreation.
         */
        fun newInstance(asset: AssetModel): AssetEventListFragment =
            AssetEventListFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_ASSET, asset)
                }
            }
    }
}
