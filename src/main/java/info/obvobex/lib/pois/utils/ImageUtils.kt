/*
 * Builds filled oval drawables and reads a photo's EXIF orientation as a clockwise rotation in
 * degrees. The two readers differ only in how they reach the image, from a file path or from a URI
 * string. Each first tries a content stream and uses a path-based ExifInterface when the stream
 * could not be opened or the device runs API 23 or lower.
 */
package info.obvobex.lib.pois.utils

import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.net.Uri
import android.os.Build
import androidx.core.net.toUri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException
import java.io.InputStream

internal object ImageUtils {

    fun drawCircle(width: Int, height: Int, color: Int): ShapeDrawable {
        // Equal width and height make the oval a circle, and the intrinsic size is what the
        // drawable reports as its own size.
        val circle = ShapeDrawable(OvalShape())
        circle.intrinsicHeight = height
        circle.intrinsicWidth = width
        circle.paint.color = color

        return circle
    }

    fun getOrientationFromPath(context: Context, path: String): Float {
        val file = File(path)
        val uri = file.toUri()
        var inputStream: InputStream? = null
        try {
            // Any failure to open leaves inputStream null, which sends the read below to the path
            // constructor.
            inputStream = context.contentResolver.openInputStream(uri)
        } catch (e: Exception) {
        }

        var rotation = 0f
        try {
            val ei = when {
                Build.VERSION.SDK_INT > Build.VERSION_CODES.M && inputStream != null -> ExifInterface(inputStream)
                else -> ExifInterface(path)
            }
            // Only the 90, 180 and 270 orientations map to a rotation, and flips, transposes and
            // missing tags give 0.
            when (ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotation = 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> rotation = 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> rotation = 270f
            }
        } catch (e: IOException) {
        }
        // An IOException while reading EXIF leaves the result at 0.
        return rotation
    }

    fun getOrientationFromUri(context: Context, uriStr: String): Float {
        val uri = Uri.parse(uriStr)
        var inputStream: InputStream? = null
        try {
            inputStream = context.contentResolver.openInputStream(uri)
        } catch (e: Exception) {
        }

        var rotation = 0f
        try {
            val ei = when {
                Build.VERSION.SDK_INT > Build.VERSION_CODES.M && inputStream != null -> ExifInterface(inputStream)
                // Without a stream, the URI's path is used, and a URI with no path returns 0
                // without reading EXIF.
                uri.path != null -> ExifInterface(uri.path!!)
                else -> return rotation
            }
            when (ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> rotation = 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> rotation = 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> rotation = 270f
            }
        } catch (e: IOException) {
        }
        return rotation
    }
}
