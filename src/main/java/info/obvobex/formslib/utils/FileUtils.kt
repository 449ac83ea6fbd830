/*
 * Resolves a uri to a filesystem path. File uris give their path, content uris are queried for the
 * MediaStore data column, and other schemes fall back to the uri's path.
 */
package info.obvobex.formslib.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/**
 * File helpers for picture uris.
 */
object FileUtils {

    /**
     * The file path behind a uri: the path of a file uri, or the data column of a content uri.
     * Null when the provider does not tell it.
     */
    @JvmStatic
    fun getPath(context: Context, uri: Uri): String? {
        if (ContentResolver.SCHEME_FILE == uri.scheme) return uri.path
        if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
            // Any exception from the query gives null, and so do a null cursor, an absent column
            // or an empty result.
            return try {
                context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
                    val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
                }
            } catch (e: Exception) {
                null
            }
        }
        return uri.path
    }
}
