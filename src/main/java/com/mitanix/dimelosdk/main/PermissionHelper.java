package com.mitanix.dimelosdk.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obbera.dsi.orangemobile.R;

/**
 * Static helpers for runtime permissions. Each PermissionType's ordinal is both the index into
 * permissionInfos and the request code, so a result handler can map the code back to the type.
 */
public class PermissionHelper extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Request permission from the user for a request type. If the permission has not yet been granted the permission type
     * is returned to the onRequestPermissionsResult function of the activity.
     * If passed permission type is alread granted the function return true.
     *
     * @param activity active activity
     * @param permissionType request permission type
     * @return true if the permission is already granted
     */
    public static Boolean requestPermission(final Activity activity, final PermissionType permissionType) {
        // The same ordinal serves as array index and request code, e.g. LOCATION gives 1.
        final int typeIndex = permissionType.ordinal();
        PermissionInfo permissionInfo = permissionInfos(activity)[typeIndex];
        if (ContextCompat.checkSelfPermission(activity, permissionInfo.permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    permissionInfo.permission)) {
                // When a rationale is due, no system request is made here. The dialog only offers
                // a route to the app's settings page.
                showRationale(activity, permissionType, permissionInfo);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permissionInfo.permission},
                        typeIndex);
            }
            // False is returned whether a request was started or only the rationale shown. Callers
            // must wait for the permission result or call again later.
            return false;
        }
        return true;
    }

    /**
     * Request permission from the user for a request type. If the permission has not yet been granted the permission type
     * is returned to the onRequestPermissionsResult function of the fragment.
     * If passed permission type is alread granted the function return true.
     *
     * @param fragment active fragment
     * @param permissionType request permission type
     * @return true if the permission is already granted
     */
    public static Boolean requestPermission(Fragment fragment, final PermissionType permissionType) {
        final int typeIndex = permissionType.ordinal();
        PermissionInfo permissionInfo = permissionInfos(fragment.getActivity())[typeIndex];
        if (ContextCompat.checkSelfPermission(fragment.getActivity(), permissionInfo.permission) != PackageManager.PERMISSION_GRANTED) {
            if (fragment.shouldShowRequestPermissionRationale(permissionInfo.permission)) {
                showRationale(fragment.getActivity(), permissionType, permissionInfo);
            } else {
                if (fragment.getParentFragment() != null) {
                    fragment.getParentFragment().requestPermissions(new String[]{permissionInfo.permission}, typeIndex);
                } else {
                    fragment.requestPermissions(new String[]{permissionInfo.permission}, typeIndex);
                }
            }
            return false;
        }
        return true;
    }

    private static void showRationale(final Activity activity, final PermissionType permissionType, PermissionInfo permissionInfo) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(MitanixController.getInstance().getStringFromKey(activity, "permission_explanation_title", R.string.rc_permission_explanation_title));
        builder.setMessage(activity.getResources().getString(permissionInfo.rationaleResId));
        builder.setPositiveButton(activity.getResources().getString(R.string.rc_settings), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings(activity);
            }
        });
        builder.setNegativeButton(activity.getResources().getString(R.string.rc_cancel_button_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Entry order must match PermissionType: CAMERA, LOCATION, WRITE_EXTERNAL_STORAGE. The array
     * and its localized string ids are rebuilt on every call.
     */
    private static PermissionInfo[] permissionInfos(Context context) {
        return new PermissionInfo[]{
                new PermissionInfo(Manifest.permission.CAMERA,
                        MitanixController.getInstance().getStringResourceId(context, "permission_camera_explanation", R.string.rc_permission_camera_explanation)),
                new PermissionInfo(Manifest.permission.ACCESS_FINE_LOCATION,
                        MitanixController.getInstance().getStringResourceId(context, "permission_location_explanation", R.string.rc_permission_location_explanation)),
                new PermissionInfo(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        MitanixController.getInstance().getStringResourceId(context, "permission_library_explanation", R.string.rc_permission_library_explanation))};
    }

    private static void openAppSettings(Activity activity) {
        // The settings button's listener captures this activity, so a null one does nothing.
        if (null == activity) {
            return;
        }
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        final Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        // NEW_TASK starts settings in its own task. NO_HISTORY and EXCLUDE_FROM_RECENTS keep that
        // screen off the back stack and out of recents once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * Reordering or inserting values changes the request codes and the lookup into
     * permissionInfos.
     */
    public enum PermissionType {
        CAMERA, LOCATION, WRITE_EXTERNAL_STORAGE
    }

    private static class PermissionInfo {
        String permission;
        int rationaleResId;

        PermissionInfo(String permission, int rationaleResId) {
            this.permission = permission;
            this.rationaleResId = rationaleResId;
        }
    }
}
