/*
 * Gathers the asset profile screen's actions as functions on AssetProfileActivity. Network work
 * runs on Dispatchers.IO, while dialogs and toasts are shown back on the caller's context. Dialog
 * contents are returned as builder lambdas for Anko's alert, and click listeners open the photo
 * options and time pickers.
 */
package info.obvobex.startrackwebservices

import android.app.ProgressDialog
import android.app.TimePickerDialog
import android.graphics.Bitmap
import android.view.View
import android.widget.EditText
import android.widget.Toast
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.assetprofile.ConfirmCancelClick
import info.obvobex.startrackwebservices.assetprofile.ConfirmCommandPositive
import info.obvobex.startrackwebservices.assetprofile.HourInputDialogBuilder
import info.obvobex.startrackwebservices.assetprofile.PhotoOptionsBuilder
import info.obvobex.startrackwebservices.assetprofile.ViewOnClickListener
import info.obvobex.startrackwebservices.assetprofile.sendCommandResult
import info.obvobex.startrackwebservices.models.Command
import java.io.IOException
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert

// The asset profile's tasks and dialogs, run from its coroutines and click listeners.

/**
 * Loads the asset's commands into the open commands dialog (see FetchCommandList.kt).
 */
internal suspend fun fetchCommandListTask(activity: AssetProfileActivity) = activity.fetchCommandList()

/**
 * Loads a command's parameters, then asks for new ones (see FetchCommandParametersAndShowDialog.kt).
 */
internal suspend fun AssetProfileActivity.fetchCommandParametersAndShowDialogTask(vehicleId: Long, command: Command) =
    fetchCommandParametersAndShowDialog(vehicleId, command)

/**
 * Sends a command with its parameters ("&kmph=90&grace=30"), then tells whether it was sent; a position
 * request also asks the fleet for an update.
 */
internal suspend fun AssetProfileActivity.sendCommandAction(command: Command, params: String) {
    // Any dialog still showing is dismissed before the field is replaced. Otherwise it would stay
    // on screen with no reference left to close it.
    progressDialog?.dismiss()
    progressDialog = ProgressDialog.show(this, null, getString(R.string.sendingCommand), true)
    // The request runs on the IO dispatcher. Only IOException is caught, and it becomes null,
    // which the code below treats as a failed send.
    val result = withContext(Dispatchers.IO) {
        try {
            sendCommandResult(command, params)
        } catch (e: IOException) {
            null
        }
    }
    // Control is back on the caller's context here, so the dialog and toasts are touched from the
    // thread that launched the coroutine.
    progressDialog?.dismiss()
    if (result != null) {
        Toast.makeText(this, R.string.command_success, Toast.LENGTH_LONG).show()
        // Only a position request triggers a fleet update. If fsUpdateService is null, nothing is
        // requested.
        if (command.commandName == Command.REQUEST_POSITION) {
            (applicationContext as StartrackApp).fsUpdateService?.requestUpdate()
        }
    } else {
        Toast.makeText(this, R.string.errorSendingCommand, Toast.LENGTH_LONG).show()
    }
}

/**
 * Uploads the new photo (see LaunchUploadAssetPhotoTask.kt); without a file or a picture nothing is sent.
 */
internal suspend fun AssetProfileActivity.uploadAssetPhoto(bitmap: Bitmap?, orientation: Int, path: String?) {
    // The upload needs both the bitmap and the file path. If either is missing, an error toast is
    // shown and the task is not launched.
    if (bitmap == null || path == null) {
        Toast.makeText(this, R.string.error_setting_photo, Toast.LENGTH_LONG).show()
        return
    }
    launchUploadAssetPhotoTask(path, orientation, bitmap)
}

/**
 * Returns HourInputDialogBuilder as the lambda that Anko's alert applies to its builder. It
 * receives the layout, the hour field, this activity and the command.
 */
internal fun AssetProfileActivity.hourInputDialog(layout: View, hour: EditText, command: Command): (AlertBuilder<*>) -> Unit =
    HourInputDialogBuilder(layout, hour, this, command)

/**
 * Asks before sending a command without parameters.
 */
internal fun AssetProfileActivity.confirmDialog(command: Command): (AlertBuilder<*>) -> Unit = { builder ->
    builder.titleResource = R.string.confirm
    builder.message = getString(R.string.commandConfirmation, command.description)
    builder.positiveButton(android.R.string.ok, ConfirmCommandPositive(this, command))
    builder.negativeButton(android.R.string.cancel, ConfirmCancelClick)
}

/**
 * The photo's options: view it (when it loaded), take or choose another, remove it (when there is one).
 */
internal fun AssetProfileActivity.imageClickListener(success: Boolean, imageID: String?): View.OnClickListener =
    ViewOnClickListener {
        // items and ids are parallel lists: the option at index i has the id ids[i]. Any slicing
        // must therefore cut both lists at the same index.
        val items: List<String>
        val ids: IntArray
        if (hasAssetPhoto) {
            val all = resources.getStringArray(R.array.photo_options_all).toList()
            val allIds = resources.getIntArray(R.array.photo_options_all_ids)
            // Viewing needs a picture that loaded.
            val from = if (success) 0 else 1
            items = all.subList(from, all.size)
            ids = allIds.copyOfRange(from, allIds.size)
        } else {
            // Without a photo, the shorter lists are used, and they have no remove option.
            items = resources.getStringArray(R.array.photo_options_no_remove).toList()
            ids = resources.getIntArray(R.array.photo_options_no_remove_ids)
        }
        alert(PhotoOptionsBuilder(items, ids, imageID, this)).show()
    }

/**
 * Makes the field pick a time of day ("HH:mm") from a clock dialog instead of the keyboard.
 */
internal fun EditText.onClickIsPickHour() {
    // The field is not focusable, so a tap fires the click listener instead of opening the
    // keyboard. Code can still set its text.
    isFocusable = false
    setOnClickListener {
        // The picker opens at the current hour and minute and uses the 24-hour clock, because the
        // last argument is true.
        val now = Calendar.getInstance()
        // Locale.US keeps the digits ASCII whatever the device language is. %02d pads each part,
        // so 9 and 5 become "09:05".
        TimePickerDialog(context, { _, hour, minute ->
            setText(String.format(Locale.US, "%02d:%02d", hour, minute))
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show()
    }
}
