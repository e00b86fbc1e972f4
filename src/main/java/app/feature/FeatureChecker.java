/*
 * Answers feature-availability questions from the device and the app's own package. It checks
 * camera hardware and the permissions the manifest declares, a maps key read from manifest
 * meta-data, and whether an optional maps class can be loaded. Camera and maps-key results are
 * computed on the first call and kept in static fields for the life of the process, so later
 * changes are not seen. The public checks combine these results with static switches that all
 * start from DEFAULT_ENABLED.
 */
package app.feature;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

public class FeatureChecker {
    private static Boolean DEFAULT_ENABLED = true;
    /**
     * mapsEnabled copies messagingEnabled once, at class initialization; assigning
     * messagingEnabled later would not change mapsEnabled.
     */
    private static Boolean messagingEnabled = DEFAULT_ENABLED;
    private static Boolean mapsEnabled = messagingEnabled;

    /**
     * null means not yet computed; the first isCameraReady or isMapsKeyValid call fills it, and
     * every later call returns the stored value.
     */
    private static Boolean cameraAvailable = null;
    private static Boolean mapsKeyValid = null;

    public static Boolean isGalleryEnabled() {
        return DEFAULT_ENABLED;
    }

    public static Boolean isCameraReady(Context context) {
        if (cameraAvailable == null) {
            // All three must hold; && stops at the first false, so a device without any camera
            // skips both package lookups.
            cameraAvailable =
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) &&
                hasPermission(context, android.Manifest.permission.CAMERA) &&
                hasPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        return cameraAvailable;
    }

    /**
     * Returns null when the package lookup fails, when there is no meta-data bundle, or when
     * getString finds no string under key.
     */
    private static String readMetaData(Context context, String key) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA
            );

            if (applicationInfo.metaData != null) {
                return applicationInfo.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException ignored) {}

        return null;
    }

    public static Boolean isMapsKeyValid(Context context) {
        if (mapsKeyValid == null) {
            // The key must be present and exactly 39 characters long; an absent key or a
            // 40-character key stores false.
            mapsKeyValid = (readMetaData(context, "com.google.android.geo.API_KEY") != null) &&
                readMetaData(context, "com.google.android.geo.API_KEY").length() == 39;
        }

        return mapsKeyValid;
    }

    /**
     * Checks the permissions the manifest requests, not whether they have been granted at runtime;
     * a missing or empty list yields false.
     */
    private static Boolean hasPermission(Context context, String permission) {
        PackageManager pm = context.getPackageManager();
        List<String> permissions = null;

        try {
            PackageInfo app = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] appPermissions = (app != null) ? app.requestedPermissions : null;
            if (appPermissions != null && appPermissions.length > 0) {
                permissions = Arrays.asList(appPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return permissions != null && permissions.contains(permission);
    }

    public static Boolean isAnyEnabled(Context context) {
        // isGalleryEnabled always returns true, so the other two checks are never evaluated.
        return isGalleryEnabled() || isMapsSdkAvailable(context) || isCameraEnabled(context);
    }

    public static Boolean isCameraEnabled(Context context) {
        return messagingEnabled && isCameraReady(context);
    }

    public static Boolean isMapsSdkAvailable(Context context) {
        // Class.forName probes whether the optional maps class is on the classpath; it runs only
        // after the switch and key checks pass.
        if (!mapsEnabled || !isMapsKeyValid(context)) { return false; }

        try {
            Class.forName("com.ringcentral.edmessagingmapssdk.EngageDigitalMessagingMaps");
        } catch (ClassNotFoundException e) {
            return false;
        }

        return true;
    }
}
