package info.obvobex.formslib.utils

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ImageUtils {
    companion object {

        const val MAX_IMAGE_SIZE = 1024 * 512
        const val MAX_DIMENSION_SIZE = 720

        fun getRealPathFromUri(context: Context, contentUri: Uri): String? {
            return try {
                // A blank or null result, or any exception, falls back to FileUtils.getPath. That
                // covers non-document uris, for which getDocumentId throws.
                val pathForV19AndUp = getPathForV19AndUp(context, contentUri)
                if (pathForV19AndUp.isNullOrBlank()) {
                    FileUtils.getPath(context, contentUri)
                } else {
                    pathForV19AndUp
                }
            } catch (e: Exception) {
                FileUtils.getPath(context, contentUri)
            }
        }

        private fun getPathForV19AndUp(context: Context, contentUri: Uri): String? {
            return try {
                val wholeID = DocumentsContract.getDocumentId(contentUri)
                // Split at colon, use second item in the array
                val id =
                    wholeID.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                val column = arrayOf(MediaStore.Images.Media.DATA)
                // where id is equal to
                val sel = MediaStore.Images.Media._ID + "=?"
                // The path starts as "", so no matching row returns an empty string. The caller
                // treats that as blank and falls back.
                var filePath = ""
                val cursor = context.contentResolver
                    .query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        column, sel, arrayOf(id), null
                    )
                if (cursor != null) {
                    val columnIndex = cursor.getColumnIndex(column[0])
                    if (cursor.moveToFirst()) {
                        filePath = cursor.getString(columnIndex)
                    }
                    cursor.close()
                }
                filePath
            } catch (e: IllegalArgumentException) {
                // Only IllegalArgumentException reaches this branch. Here the uri itself is
                // queried, and its raw path is returned when the resolver gives no cursor.
                val cursor = context.contentResolver.query(contentUri, null, null, null, null)
                if (cursor == null) {
                    contentUri.path
                } else {
                    var filePath: String? = null
                    if (cursor.moveToFirst()) {
                        val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                        // getColumnIndex returns -1 when the DATA column is absent, so the result
                        // stays null.
                        if (idx != -1) filePath = cursor.getString(idx)
                    }
                    cursor.close()
                    filePath
                }
            }
        }

        @Throws(IOException::class)
        fun createImageFile(context: Context): File {
            // Create an image file name
            val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            // getExternalFilesDir can return null when shared storage is unavailable.
            // createTempFile then uses the default temp directory.
            val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            val internalDir: File = context.filesDir

            Log.d("FILE_PROVIDER", "dir: $storageDir")
            // createTempFile appends a random part after the timestamp prefix, so two calls in the
            // same second still get distinct files.
            return File.createTempFile(
                "JPEG_${timeStamp}_", /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
            )
        }
    }
}
