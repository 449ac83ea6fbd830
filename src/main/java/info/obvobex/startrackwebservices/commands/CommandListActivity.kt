/*
 * Shows the command list for one vehicle in Compose, using a view model from the shared factory.
 * The vehicle id and name come from the intent extras set by the companion's intent builder. The
 * name goes to the screen, and the id starts the fetch.
 */
package info.obvobex.startrackwebservices.commands

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import info.obvobex.startrackwebservices.ViewModelFactory
import info.obvobex.startrackwebservices.ui.theme.SupervisorTheme

class CommandListActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val vehicleCommandsModel = ViewModelProvider(
            this,
            ViewModelFactory.getInstance(application)
        )[CommandListViewModel::class.java]
        // A missing name is shown as "N/A".
        val vehicleNameExtra = intent?.extras?.getString(EXTRA_VEHICLE_NAME) ?: "N/A"
        setContent {
            SupervisorTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colors.background
                ) {
                    CommandListScreen(vehicleCommandsModel,vehicleNameExtra,this::onBackPressed)
                }
            }
        }

        // finish() runs only when the intent has no extras at all. A bundle without the id gives 0
        // from getLong, and that 0 is still fetched.
        val vehicleIdExtra = intent.extras?.getLong(EXTRA_VEHICLE_ID)
        vehicleIdExtra?.let {
            vehicleCommandsModel.fetchCommands(it,vehicleNameExtra)
        } ?: finish()

    }

    companion object {
        private const val EXTRA_VEHICLE_ID = "extra_vehicle_id"
        private const val EXTRA_VEHICLE_NAME = "extra_vehicle_NAME"

        /**
         * Builds the only intent shape onCreate reads, with the id and name under the keys above.
         */
        fun intent(context: Context, vehicleId:Long, vehicleName:String):Intent{
            return Intent(context, CommandListActivity::class.java)
                .putExtra(EXTRA_VEHICLE_ID, vehicleId)
                .putExtra(EXTRA_VEHICLE_NAME, vehicleName)
        }
    }

}
