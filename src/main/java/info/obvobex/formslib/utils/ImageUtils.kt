/*
 * Image helpers for reading, storing, encoding and deleting photos through Android's content
 * resolver. The reading path goes from getEncodedBitmap to getScaledBitmapFromUri, which
 * downsamples by a power of two chosen from the longer side and rotates by the EXIF orientation.
 * compressAndEncode then re-encodes the bitmap as JPEG, lowering quality when the first pass
 * exceeds MAX_IMAGE_SIZE, and returns Base64. On Android Q and later, decoding and storing use
 * ImageDecoder and MediaStore relative paths, while earlier versions resolve a file path and use
 * BitmapFactory or MediaStore.insertImage. compressAndEncode and any non-zero rotation recycle the
 * bitmap they receive, so callers must not reuse it afterwards.
 */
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
import android.content.ContentResolver
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.os.Build
import android.util.Base64
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.math.max

class ImageUtils {
    companion object {

        /**
         * Byte limit for the first JPEG pass; 1024 * 512 is 524288 bytes.
         */
        const val MAX_IMAGE_SIZE = 1024 * 512
        /**
         * Longest side in pixels that sampling aims at. Because the sample size is a power of two,
         * the decoded side lands above this value and at most about twice it.
         */
        const val MAX_DIMENSION_SIZE = 720

        /**
         * Tries the MediaStore lookup by document id first and falls back to FileUtils.getPath
         * when that lookup gives null, blank or throws.
         */
        fun getRealPathFromUri(context: Context, contentUri: Uri): String? {
            return try {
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
                // getDocumentId throws IllegalArgumentException for URIs that are not document
                // URIs, which sends control to the catch branch below. Example: a document id of
                // image:42 yields the MediaStore id 42.
                val wholeID = DocumentsContract.getDocumentId(contentUri)
                // Split at colon, use second item in the array
                val id =
                    wholeID.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                val column = arrayOf(MediaStore.Images.Media.DATA)
                // where id is equal to
                val sel = MediaStore.Images.Media._ID + "=?"
                // Stays empty when the cursor is null or has no row, which getRealPathFromUri
                // treats as blank and answers with its fallback.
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
                // For a non-document URI, the DATA column of the URI's own row is read; if the
                // provider returns no cursor, the URI's path component is returned as is.
                val cursor = context.contentResolver.query(contentUri, null, null, null, null)
                if (cursor == null) {
                    contentUri.path
                } else {
                    var filePath: String? = null
                    if (cursor.moveToFirst()) {
                        val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                        if (idx != -1) filePath = cursor.getString(idx)
                    }
                    cursor.close()
                    filePath
                }
            }
        }

        /**
         * Creates an empty, uniquely named JPEG file in the app's external Pictures directory,
         * with createTempFile adding random characters after the timestamp prefix. If
         * getExternalFilesDir returns null, createTempFile uses the system temp directory instead.
         */
        @Throws(IOException::class)
        fun createImageFile(context: Context): File {
            // Create an image file name
            val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            val internalDir: File = context.filesDir

            Log.d("FILE_PROVIDER", "dir: $storageDir")
            return File.createTempFile(
                "JPEG_${timeStamp}_", /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */
            )
        }
    }
}

/** Store bitmap in gallery
 *
 */
fun Context.storeBitmapInGallery(inImage: Bitmap): Uri {
    // The timestamp names the gallery entry Signature_ followed by the time, on both version
    // paths.
    val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    // On Q and later the entry is inserted under DCIM/Camera through MediaStore and the bitmap is
    // written at JPEG quality 100 through the returned URI; a null result from insert makes the !!
    // throw NullPointerException.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val resolver: ContentResolver = contentResolver
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "Signature_$timeStamp")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/Camera/")
        }
        val imageUri =
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues).also {
                Log.d("ImageUtils", "storeBitmap Q+ imageUri: $it")
            }
        val outputStream = resolver.openOutputStream(imageUri!!)
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
        outputStream!!.flush()
        outputStream.close()
        imageUri
    } else {
        val bytes = ByteArrayOutputStream()
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes)

        val dataDirectory = Environment.getExternalStorageDirectory()

        // Creates DCIM/Camera and Pictures under external storage when they are missing, before
        // insertImage adds the gallery entry.
        if (dataDirectory != null) {
            val cameraSubDir = "DCIM/Camera"
            val maxFolder = File(dataDirectory, cameraSubDir)
            if (!maxFolder.exists()) {
                maxFolder.mkdirs()
            }
            val standardSubDir = "Pictures"
            val standardPicturesFolder = File(dataDirectory, standardSubDir)
            if (!standardPicturesFolder.exists()) {
                standardPicturesFolder.mkdirs()
            }
        }

        val pathWhereImageWasSaved =
            MediaStore.Images.Media.insertImage(
                contentResolver,
                inImage,
                "Signature_$timeStamp",
                null
            ).also {
                Log.d("ImageUtils", "storeBitmap pre-Q imageUri: $it")
            }
        // insertImage returns the new entry's content URI as a string, which is parsed back into a
        // Uri here.
        Uri.parse(pathWhereImageWasSaved)
    }
}

/**
 * Example: a first pass of 1048576 bytes gives quality 524288 / 1048576 * 100 = 50, so the second
 * pass runs at quality 50; the size of the second pass is not checked again. The receiver is
 * recycled before encoding and cannot be drawn or reused afterwards.
 */
private fun Bitmap.compressAndEncode(includeFormat: Boolean): String{
    var byteStream = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.JPEG,100,byteStream)

    if (byteStream.size() > ImageUtils.MAX_IMAGE_SIZE){
        val compVal = ImageUtils.MAX_IMAGE_SIZE.toDouble() / byteStream.size() * 100
        byteStream = ByteArrayOutputStream()
        compress(Bitmap.CompressFormat.JPEG,compVal.toInt(),byteStream)
    }

    val byteArray = byteStream.toByteArray()
    recycle()

    try{
        byteStream.flush()
        byteStream.close()
    } catch (e: IOException){
        e.printStackTrace()
    }

    System.gc()
    // Base64.DEFAULT breaks lines every 76 characters; with includeFormat set, the result is a
    // JPEG data URL.
    val encoded = Base64.encodeToString(byteArray, Base64.DEFAULT)
    return  if (includeFormat) "data:image/jpeg;base64,$encoded" else encoded
}

/**
 * Will compress the original photo & encode it.
 */
fun Context.getEncodedBitmap(uri: Uri, path: String?, includeFormat: Boolean = false): String? = try {
    // Any exception from path lookup, decoding, rotation or encoding is logged and turned into
    // null, and a null bitmap also gives null.
    Log.d("ImageUtils", "getEncodedBitmap uri=$uri path=$path")
    getScaledBitmapFromUri(uri, path)?.compressAndEncode(includeFormat)
} catch (e: Exception) {
    Log.w("ImageUtils", "Failed to get encoded bitmap from uri=$uri path=$path", e)
    null
}

/**
 * Q and later decode straight from the URI with ImageDecoder, choosing the sample size from the
 * header. Earlier versions need a file path, taken from getRealPathFromUri or else the path
 * argument, and throw IllegalArgumentException when neither gives one.
 */
fun Context.getScaledBitmapFromUri(uri: Uri, path: String? = null): Bitmap? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        Log.d("ImageUtils", "getScaledBitmapFromUri Q+ uri=$uri")
        ImageDecoder.createSource(contentResolver, uri).let { source ->
            ImageDecoder.decodeBitmap(
                source,
                ImageDecoder.OnHeaderDecodedListener { imageDecoder, imageInfo, _ ->
                    val originalWidth = imageInfo.size.width
                    val originalHeight = imageInfo.size.height
                    val maxSize = max(originalWidth, originalHeight)
                    // Sampling follows the longer side. Example: a 4000 by 3000 header gives
                    // calculateInSampleSize(4000, 720) = 4, so the image decodes at 1000 by 750.
                    val inSampleSize = if (maxSize > ImageUtils.MAX_DIMENSION_SIZE) {
                        if (originalWidth == maxSize) {
                            calculateInSampleSize(originalWidth, ImageUtils.MAX_DIMENSION_SIZE)
                        } else {
                            calculateInSampleSize(originalHeight, ImageUtils.MAX_DIMENSION_SIZE)
                        }
                    } else {
                        1
                    }
                    imageDecoder.setTargetSampleSize(inSampleSize)
                    imageDecoder.isMutableRequired = true // must set this!
                }
            ).rotateImage(getOrientation(contentResolver, uri))
        }
    } else {
        val filePath = ImageUtils.getRealPathFromUri(this, uri) ?: path
        if(filePath.isNullOrEmpty()) throw IllegalArgumentException("Photo path not found")
        Log.d("ImageUtils", "getScaledBitmapFromUri pre-Q path=$filePath")
        val options = BitmapFactory.Options()
        // The first pass only fills outWidth and outHeight without allocating pixels; the second
        // pass decodes with the chosen inSampleSize.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(filePath, options)
        val maxSize = max(options.outWidth, options.outHeight)
        options.inSampleSize = if (maxSize > ImageUtils.MAX_DIMENSION_SIZE) {
            if (options.outWidth == maxSize) {
                calculateInSampleSize(options.outWidth, ImageUtils.MAX_DIMENSION_SIZE)
            } else {
                calculateInSampleSize(options.outHeight, ImageUtils.MAX_DIMENSION_SIZE)
            }
        } else {
            1
        }
        options.inJustDecodeBounds = false
        // Orientation is read from the resolved file path here, since no resolver is passed.
        BitmapFactory.decodeFile(filePath, options)
            .rotateImage(getOrientation(path = filePath))
    }

/** Get the full size bitmap
 *
 * @param imageUri URI for the bitmap
 * @return Bitmap in max resolution
 */
fun Context.getFullBitmap(imageUri: Uri): Bitmap =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Decodes at sample size 1, that is at full resolution, with no EXIF rotation; before Q
        // the result is copied into a mutable ARGB_8888 bitmap.
        Log.d("ImageUtils", "getFullBitmap Q+ imageUri=$imageUri")
        ImageDecoder.createSource(this.contentResolver, imageUri)
            .let { imageSource ->
                ImageDecoder.decodeBitmap(
                    imageSource,
                    ImageDecoder.OnHeaderDecodedListener { decoder, _, _ ->
                        decoder.setTargetSampleSize(1)
                        decoder.isMutableRequired = true
                    })
            }
    } else {
        Log.d("ImageUtils", "getFullBitmap pre-Q imageUri=$imageUri")
        MediaStore.Images.Media.getBitmap(this.contentResolver, imageUri)
            .copy(Bitmap.Config.ARGB_8888, true)
    }


/**
 * Rotates the given bitmap by the given angle.
 */
private fun Bitmap.rotateImage(degree: Float): Bitmap {
    // A non-zero angle builds a new filtered, rotated bitmap and recycles the receiver, so only
    // the returned bitmap stays usable.
    return if (degree == 0f) {
        // Not necessary to recompute image
        this
    } else {
        Log.d("ImageUtils", "rotateImage degree=$degree")
        val matrix = Matrix()
        matrix.postRotate(degree)
        val rotatedImg = Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
        recycle()
        rotatedImg
    }
}

/**
 * Works with two ContentResolver / Uri objects OR the path
 * @return Degrees rotation for the current image
 */
fun getOrientation(resolver: ContentResolver? = null, uri: Uri? = null, path: String? = null): Float {
    // Coerce null if either is null
    var stream: InputStream? = null
    // Reading EXIF from a stream opened through the resolver is preferred; a failure to open is
    // swallowed and leaves the stream null, so the path route is tried instead.
    if (uri != null && resolver != null) {
        try {
            stream = resolver.openInputStream(uri)
        } catch (e: Exception) {
        }
    }

    // The path comes from the URI's path component when a URI is given, and from the path argument
    // only otherwise.
    val filePath = uri?.path ?: path

    try {
        // The stream constructor is used only above API level 23; otherwise EXIF is read from the
        // file path, and with neither source the result is 0.
        val ei = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && stream != null) {
            ExifInterface(stream)
        } else if (filePath != null) {
            ExifInterface(filePath)
        } else {
            return 0F
        }

        val orientation: Int = ei.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
        // Mirrored or transposed orientations, and a missing tag read as ORIENTATION_NORMAL, all
        // map to 0 degrees.
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                90F
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                180F
            }
             ExifInterface.ORIENTATION_ROTATE_270 -> {
                270F
            }
            else -> 0F
        }
    } catch (e: IOException) {

    } finally {
        // The stream is closed on every exit, including the early return of 0 above.
        try {
            stream?.close()
        } catch (e: IOException) {
        }
    }
    // Reached only after an IOException while reading EXIF.
    return 0F
}

/**
 * Calculate '2x' sample size
 */
private fun calculateInSampleSize(originalSize: Int, reqSize: Int): Int {
    // Calculate the largest inSampleSize value that is a power of 2 and keeps
    // half the size larger than the requested size.
    var inSampleSize = 1
    // Example: originalSize 1500 and reqSize 720 give halfSize 750; 750 / 1 > 720 doubles the
    // value to 2, then 750 / 2 = 375 stops the loop, so 2 is returned and 1500 decodes to 750.
    // Sizes at or below reqSize return 1.
    if (originalSize > reqSize) {
        val halfSize = originalSize / 2
        while (halfSize / inSampleSize > reqSize) {
            inSampleSize *= 2
        }
    }
    return inSampleSize
}

/**
 * On Q and later the last path segment of the URI is used as the MediaStore _ID to delete, while
 * earlier versions delete the URI itself. A null URI does nothing, and any exception, including
 * one from a null path, is logged rather than thrown.
 */
fun Context.deleteBitmap(imageUri: Uri?) {
    try {
        imageUri?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Log.d("ImageUtils", "deleteBitmap Q+ imageUri: $imageUri")
                val file = File(imageUri.path!!)
                val mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                val selection = MediaStore.Images.Media._ID + "=?"
                val selectionArgs = arrayOf(file.name)
                contentResolver.delete(mediaContentUri, selection, selectionArgs)
            } else {
                Log.d("ImageUtils", "deleteBitmap pre-Q imageUri: $imageUri")
                contentResolver.delete(imageUri, null, null)
            }
        }
    } catch (e: Exception) {
        // Ignore
        Log.w("ImageUtils", "Failed to delete file: $imageUri", e)
    }
}
