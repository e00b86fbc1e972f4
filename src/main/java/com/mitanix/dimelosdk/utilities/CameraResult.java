package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * The photo file the camera app writes to (set by SdkUtils.startCamera). It outlives the
 * activity that started the camera until clear is called.
 */
public class CameraResult {
    private static String path;

    static void setPath(String photoPath) {
        path = photoPath;
    }

    public static String getPath() {
        return path;
    }

    /**
     * Decodes the captured photo, or null when nothing was captured.
     */
    public static Bitmap getBitmap() {
        if (path == null || !new File(path).exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Deletes the photo file and forgets it.
     */
    public static void clear(Context context) {
        if (path != null) {
            new File(path).delete();
            path = null;
        }
    }
}
