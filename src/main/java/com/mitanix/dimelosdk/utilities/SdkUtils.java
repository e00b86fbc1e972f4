/*
 * Sends the camera app to write a photo straight into a temporary file in the app's cache
 * directory. The file's path is handed to CameraResult before the camera starts, so it is known
 * when the activity result for requestCode arrives.
 */
package com.mitanix.dimelosdk.utilities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import app.utils.SdkLog;

import java.io.File;
import java.io.IOException;

public class SdkUtils {

    /**
     * Opens the camera app, which writes the photo to a new cache file shared through the SDK's
     * file provider. The result arrives with requestCode; CameraResult reads the photo.
     */
    public static void startCamera(Activity activity, int requestCode) {
        try {
            File dir = new File(activity.getCacheDir(), "camera");
            // The result of mkdirs is ignored because a directory that already exists is fine; a
            // real failure shows up when the file is created.
            dir.mkdirs();
            File photo = File.createTempFile("photo_", ".jpg", dir);
            // The authority is built from the package name, and getUriForFile throws unless a
            // FileProvider with that authority covers the cache directory.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".mitanix.fileprovider", photo);
            CameraResult.setPath(photo.getAbsolutePath());

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // The grants let the camera app write the photo to the URI and read it.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(intent, requestCode);
        } catch (IOException | RuntimeException e) {
            // A failure is only logged; no activity starts, so no result arrives for requestCode.
            SdkLog.debugTagged("Error", "Cannot start the camera: " + e.getMessage());
        }
    }
}
