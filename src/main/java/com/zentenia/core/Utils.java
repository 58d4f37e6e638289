/*
 * Static helpers for handling photos: copying a content uri into the cache, turning an EXIF
 * orientation into degrees, decoding a bounded thumbnail, rotating a bitmap and naming a new
 * picture file. They share no state; each works only on the paths and bitmaps it is given.
 */
package com.zentenia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class Utils {

    /** Copies the uri's content into the app's cache; null when it can't be read. */
    public static String getFilePathFromURI(Context context, Uri uri) {
        // The copy is named after the uri's last path segment, so two uris ending the same share
        // one file and the later copy replaces the earlier. A uri with no segment gives
        // import_null.
        File file = new File(context.getCacheDir(), "import_" + uri.getLastPathSegment());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Only the three pure rotations map to degrees. ORIENTATION_ROTATE_90 (EXIF value 6) gives 90,
     * while flips, transposes and unknown values give 0.
     */
    public static int exifToDegrees(int orientation) {
        return orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
    }

    /** Decodes the file sampled down by powers of two to fit the bounds; null if it can't. */
    public static Bitmap getThumbnailFromPath(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // For a 2400 by 1200 file and 1024 bounds, the sample goes 1, 2, 4, and the decode is
        // about 600 by 300. A file that can't be read reports no size above the bounds, so the
        // loop stops at 1 and the second decode gives null.
        while (options.outWidth / options.inSampleSize > maxWidth
                || options.outHeight / options.inSampleSize > maxHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Returns the same instance for 0 degrees or null. Otherwise it returns a new, filtered
     * bitmap, with width and height swapped for 90 or 270, and leaves the input for the caller to
     * recycle.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** A new file's path in the named photo folder, the folder created. */
    public static String getFullFileName(Context context, String folder, String extension) {
        File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), folder);
        // The mkdirs result is ignored, so when a plain file holds the folder's name the returned
        // path points inside it and writing there fails.
        dir.mkdirs();
        // Named by the current millisecond, so two calls within one millisecond give the same
        // path.
        return new File(dir, "IMG_" + System.currentTimeMillis() + "." + extension).getAbsolutePath();
    }
}
