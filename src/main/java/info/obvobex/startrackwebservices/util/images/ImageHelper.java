/*
 * Builds bitmaps and drawables for icons and prepares picked pictures for loading. The icon
 * helpers take pixel sizes, which dpToPx gives from dp. For a picked picture, getImageProperties
 * finds a readable file path, copying the content into the cache when it has to, and reads the
 * EXIF turn through getOrientation. calculateInSampleSize then picks a decode step from a
 * bounds-only decode.
 */
package info.obvobex.startrackwebservices.util.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * Small bitmap and drawable helpers for icons: colour dots, tinted markers, dp sizes.
 */
public final class ImageHelper {

    private ImageHelper() {
    }

    /**
     * A filled circle of the given diameter in pixels.
     */
    public static Drawable drawCircle(int diameter, int color) {
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.setIntrinsicWidth(diameter);
        circle.setIntrinsicHeight(diameter);
        // The colour is a packed ARGB int, not a resource id.
        circle.getPaint().setColor(color);
        return circle;
    }

    /**
     * Density-independent pixels to pixels on this screen.
     */
    public static float dpToPx(float dp, Context context) {
        // At density 2.0, 24 dp gives 48 px; the result is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * A copy of the bitmap painted in the colour, keeping its shape (alpha).
     */
    public static Bitmap applyColorFilter(Bitmap source, int color) {
        // ARGB_8888 gives the result an alpha channel whatever the source's config.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_IN keeps each source pixel's alpha and replaces its colour, so a half-transparent
        // pixel becomes the colour at half alpha.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }

    /**
     * A drawable resource drawn into a width x height bitmap (plus a transparent margin of marginX, marginY on
     * each side), turned by degrees when rotate is set; filter smooths the scaling.
     */
    public static Bitmap getThumbnailBitmap(boolean filter, int width, int height, int marginX, int marginY,
                                            android.content.res.Resources resources, int resId, boolean rotate,
                                            float degrees) {
        // Example: 40x40 with margins 4 and 2 gives a 48x44 bitmap, with the drawable at
        // (4,2)-(44,42).
        Bitmap result = Bitmap.createBitmap(width + 2 * marginX, height + 2 * marginY, Bitmap.Config.ARGB_8888);
        Drawable drawable = androidx.core.content.res.ResourcesCompat.getDrawable(resources, resId, null);
        if (drawable == null) {
            // A missing resource gives the blank transparent bitmap rather than null.
            return result;
        }
        drawable.setFilterBitmap(filter);
        drawable.setBounds(marginX, marginY, marginX + width, marginY + height);
        Canvas canvas = new Canvas(result);
        if (rotate) {
            // The turn pivots on the centre of the whole bitmap, so the margins leave room for
            // corners that turn past the drawable's box.
            canvas.rotate(degrees, result.getWidth() / 2f, result.getHeight() / 2f);
        }
        drawable.draw(canvas);
        return result;
    }

    /** As above, for a whole-degree heading. */
    public static Bitmap getThumbnailBitmap(boolean filter, int width, int height, int marginX, int marginY,
                                            android.content.res.Resources resources, int resId, boolean rotate,
                                            int degrees) {
        // Widens the whole-degree heading to float and delegates.
        return getThumbnailBitmap(filter, width, height, marginX, marginY, resources, resId, rotate, (float) degrees);
    }

    /**
     * Where a picked picture is (its file, or a copy in the cache when the picker gives no file) and how far
     * its EXIF says to turn it, in degrees.
     */
    public static ImageProperties getImageProperties(Context context, android.net.Uri uri) throws ImagePropertiesException {
        String path = null;
        // Asks the content provider for the DATA column, which may be absent or null.
        try (android.database.Cursor cursor = context.getContentResolver().query(uri,
                new String[]{android.provider.MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                path = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // No DATA column: copied below.
        }
        // A file URI's own path replaces whatever the query gave.
        if ("file".equals(uri.getScheme())) {
            path = uri.getPath();
        }
        // A missing or unreadable path falls back to a cached copy, so the path returned is
        // readable unless copying throws.
        if (path == null || !new java.io.File(path).canRead()) {
            path = copyToCache(context, uri);
        }
        return new ImageProperties(path, getOrientation(path));
    }

    private static String copyToCache(Context context, android.net.Uri uri) throws ImagePropertiesException {
        // The copy is named by the current time in milliseconds, and its bytes are copied as they
        // are, whatever their format.
        java.io.File copy = new java.io.File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try (java.io.InputStream in = context.getContentResolver().openInputStream(uri);
             java.io.OutputStream out = new java.io.FileOutputStream(copy)) {
            if (in == null) {
                // This exception is not an IOException, so it passes the catch below;
                // try-with-resources still closes the output file.
                throw new ImagePropertiesException("cannot open " + uri);
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (java.io.IOException e) {
            // Read and write failures are reported with the URI and their cause.
            throw new ImagePropertiesException("cannot read " + uri, e);
        }
        return copy.getAbsolutePath();
    }

    /**
     * The largest power of two that, as inSampleSize, keeps the decoded picture at least reqWidth x reqHeight
     * (options holds the bounds of a decode with inJustDecodeBounds).
     */
    public static int calculateInSampleSize(android.graphics.BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // A non-positive target means no downsampling.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }
        // Example: a 4000x3000 source for 1000x700 goes to 2 (2000x1500) and then 4 (1000x750),
        // and stops because 8 would give 500 wide, so the result is 4.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * How far the picture file's EXIF says to turn it, in degrees (0 when it says nothing or can't be read).
     */
    public static int getOrientation(String path) {
        if (path == null) {
            // A null path counts as no turn.
            return 0;
        }
        try {
            switch (new android.media.ExifInterface(path).getAttributeInt(
                    android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL)) {
                case android.media.ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case android.media.ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case android.media.ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                // Flipped and transposed values also give 0; only the three plain turns are
                // mapped.
                default:
                    return 0;
            }
        } catch (java.io.IOException e) {
            // An unreadable file counts as not turned.
            return 0;
        }
    }

    /**
     * A picked picture's file and its turn in degrees.
     */
    public static final class ImageProperties {
        /**
         * Set once in the constructor; when built by getImageProperties, orientation is 0, 90, 180
         * or 270.
         */
        private final String path;
        private final int orientation;

        public ImageProperties(String path, int orientation) {
            this.path = path;
            this.orientation = orientation;
        }

        public String getPath() {
            return path;
        }

        public int getOrientation() {
            return orientation;
        }
    }
}
