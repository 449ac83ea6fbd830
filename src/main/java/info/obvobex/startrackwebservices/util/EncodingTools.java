/*
 * Turns pictures into base64 JPEG text of at most 1024 pixels on the longest side. Pictures come
 * either from a content uri or from a file path with a rotation. Both paths shrink the picture
 * with scale and then encode it; the file path first subsamples while decoding to limit memory.
 * getOrientation supplies the rotation for file pictures from their EXIF data.
 */
package info.obvobex.startrackwebservices.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns pictures into the base64 JPEG text that the server takes for photos and ticket images.
 * Each method gives null when the picture can't be read.
 */
public final class EncodingTools {

    private static final String TAG = "EncodingTools";
    /** Longest side, in pixels, of an uploaded picture. */
    private static final int MAX_SIDE = 1024;
    /**
     * JPEG quality on the 0 to 100 scale.
     */
    private static final int JPEG_QUALITY = 80;

    private EncodingTools() {
    }

    /**
     * The picture at a content or file uri, reduced and encoded.
     */
    public static String getEncodedBitmap(Context context, String uri) {
        // The stream is closed by try-with-resources. openInputStream can return null, which is
        // handled on the next line.
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
            // decodeStream gives null for data that is not an image, which leads to null.
            Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            return bitmap == null ? null : encode(scale(bitmap));
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Can't read " + uri + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The picture in a file, reduced, turned by orientation degrees and encoded.
     */
    public static String reduceAndEncodeImage(String path, int orientation) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // The first pass reads only the size, with no pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The sample size doubles while the halved size is still at least 1024. For example, 4000
        // px stops at 2, which decodes 2000 px before scale brings it to 1024. An unreadable file
        // leaves the size at 0, the loop does not run, and decoding gives null.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        bitmap = scale(bitmap);
        // The picture is rotated after scaling, so there are fewer pixels to turn.
        if (orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return encode(bitmap);
    }

    /**
     * The rotation, in degrees, that the EXIF data of a file uri asks for.
     */
    public static int getOrientation(Uri uri) {
        // Only a uri with a file path can be read; any other gives 0.
        if (uri.getPath() == null) {
            return 0;
        }
        try {
            int orientation = new ExifInterface(uri.getPath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are mapped; mirrored and unknown orientations give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            // An unreadable file gives 0, so the picture is left as it is.
            return 0;
        }
    }

    private static Bitmap scale(Bitmap bitmap) {
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side <= MAX_SIDE) {
            return bitmap;
        }
        // For example, 3000×2000 gives a ratio of 1024/3000, so the result is 1024×683.
        float ratio = (float) MAX_SIDE / side;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio),
                Math.round(bitmap.getHeight() * ratio), true);
    }

    private static String encode(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        // NO_WRAP keeps the base64 on one line, with no line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
