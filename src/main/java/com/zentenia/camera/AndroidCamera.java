/*
 * Takes a photo with the system camera app into one fixed file. startCamera first makes sure the
 * camera permission is held, then hands the camera app a content uri, and the nested provider
 * answers that uri by opening the fixed file. The caller matches request code 100 in its
 * permission result and 200 in its activity result, and reads the photo from getImageFileName.
 */
package com.zentenia.camera;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class AndroidCamera {

    /**
     * Always the same camera.jpg in the app's external pictures folder, so each capture overwrites
     * the last.
     */
    public static String getImageFileName(Context context) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "camera.jpg")
                .getAbsolutePath();
    }

    /** Asks for the camera permission (request 100), or captures into getImageFileName (200). */
    public static void startCamera(Activity activity) {
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The authority is the package name plus ".camera". openFile never reads the path, so any
        // path on that uri reaches the same file.
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.parse("content://" + activity.getPackageName() + ".camera/camera.jpg"));
        activity.startActivityForResult(intent, 200);
    }

    /** Lets the camera app write the file: a file:// uri may not leave the app. */
    public static class FileProvider extends ContentProvider {

        /**
         * The mode string becomes open flags, so a "w" mode creates or truncates the file for the
         * camera app to write.
         */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getImageFileName(getContext())),
                    ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * Nothing to set up; true reports a successful load.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The provider only serves the file: it returns no rows and takes no inserts, deletes or
         * updates.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        /**
         * Every uri is reported as a JPEG.
         */
        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
