/*
 * Activity that fetches one image for an attachment, either from the camera or from the gallery,
 * as chosen by the "param" extra. It first asks for the needed permission, either directly or
 * through onRequestPermissionsResult, and then launches the camera (request code 2) or a gallery
 * picker (request code 3). onActivityResult loads the returned image into the static pendingImage,
 * compresses it as JPEG at quality 100 and finishes with RESULT_OK. A gallery pick also returns
 * its URI. Any other path finishes with RESULT_CANCELED. Other code reads the image through
 * getPendingImage after the activity has finished.
 */
package com.mitanix.dimelosdk.main;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.utils.DataFragment;
import app.utils.ImageLoader;
import app.utils.SdkLog;
import app.feature.FeatureChecker;
import app.image.ImageCompressor;
import app.image.ImageData;
import com.mitanix.dimelosdk.utilities.CameraResult;
import com.mitanix.dimelosdk.utilities.SdkUtils;

import java.io.IOException;

public class StartAndValidateAttachmentProvider extends AppCompatActivity {
    /**
     * Static, so it outlives the activity; an older bitmap is recycled before it is replaced or
     * discarded.
     */
    private static ImageData pendingImage;

    public static ImageData getPendingImage() {
        return pendingImage;
    }

    int attachmentSource;
    /**
     * Set only by a gallery pick; a camera result leaves any earlier value in place.
     */
    private String bitmapUri;

    private void finishWithResult() {
        Intent result = new Intent();

        // Only a gallery pick sets a data URI on the result; for a camera photo the caller has
        // only getPendingImage.
        if (bitmapUri != null) {
            result.setData(Uri.parse(bitmapUri));
        }

        // A recycled bitmap can no longer be compressed, so that case is skipped.
        if (pendingImage != null && pendingImage.hasImage() && !pendingImage.bitmap.isRecycled()) {
            try {
                ImageCompressor.compress(pendingImage, Bitmap.CompressFormat.JPEG, 100);
            } catch (OutOfMemoryError e) {
                SdkLog.debug("Failed to compress image (OutOfMemoryError), it will be sent without compression");
            }
        }

        setResult(RESULT_OK, result);
        // Only the fragment's reference is cleared; pendingImage itself stays readable through
        // getPendingImage.
        clearRetainedImage();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // Only the camera code (2) and the gallery code (3) are handled; any other successful
            // result returns without finishing.
            if (requestCode != 3 && requestCode != 2) {
                return;
            }
            // Frees the previous image's bitmap before a new one takes its place.
            if (pendingImage != null && pendingImage.hasImage() && !pendingImage.bitmap.isRecycled()) {
                pendingImage.bitmap.recycle();
            }
            pendingImage = null;

            if (requestCode == 3) {
                try {
                    pendingImage = ImageLoader.loadImageData(this, data.getData());
                    bitmapUri = data.getDataString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Bitmap bitmap = CameraResult.getBitmap();
                pendingImage = new ImageData(bitmap, null);
                // The camera bitmap is taken from CameraResult and then cleared there, so it is
                // used once.
                CameraResult.clear(this);
            }

            if (pendingImage != null) {
                DataFragment retainedFragment = (DataFragment) getSupportFragmentManager().findFragmentByTag("mitanix_start_and_validate_attachment_retained_fragment");
                // The retained fragment was added in onCreate; finishWithResult clears it again
                // right after.
                retainedFragment.setData(pendingImage);

                finishWithResult();
                return;
            }
        }

        // Reached for a non-OK result code, or when no image could be loaded.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Going back discards the image, so its bitmap is recycled first.
        if (pendingImage != null && pendingImage.hasImage() && !pendingImage.bitmap.isRecycled()) {
            pendingImage.bitmap.recycle();
        }

        clearRetainedImage();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gives -1 when there are no extras, so neither case runs and the activity finishes.
        // Extras without "param" give 0, which is the camera.
        attachmentSource = readSourceExtra();

        FragmentManager fragmentManager = getSupportFragmentManager();
        DataFragment retainedFragment = (DataFragment) fragmentManager.findFragmentByTag("mitanix_start_and_validate_attachment_retained_fragment");
        if (retainedFragment == null) {
            retainedFragment = new DataFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(retainedFragment, "mitanix_start_and_validate_attachment_retained_fragment");
            // commitAllowingStateLoss lets the fragment be added even after state has been saved.
            transaction.commitAllowingStateLoss();
        }

        // The launch happens only on first creation; after recreation the pending result still
        // arrives through onActivityResult.
        if (savedInstanceState == null) {
            // 0 takes a photo with the camera, 1 picks one from the gallery
            switch (attachmentSource) {
                case 0:
                    if (FeatureChecker.isCameraEnabled(this)) {
                        // When requestPermission returns true the camera starts at once. Otherwise
                        // the activity waits and onRequestPermissionsResult starts it. Either way
                        // the method returns here so the activity does not finish.
                        if (PermissionHelper.requestPermission(this, PermissionHelper.PermissionType.CAMERA)) {
                            launchCamera();
                        }
                        return;
                    }
                    break;
                case 1:
                    if (FeatureChecker.isGalleryEnabled()) {
                        // Picking from the gallery is gated on the external-storage permission.
                        if (PermissionHelper.requestPermission(this, PermissionHelper.PermissionType.WRITE_EXTERNAL_STORAGE)) {
                            launchGallery();
                        }
                        return;
                    }
                    break;
            }
            // Nothing to launch: the caller gets a cancelled result.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is used as an index into PermissionType.values(), so it must equal the
        // ordinal of the type that was requested; a code out of range throws.
        PermissionHelper.PermissionType type = PermissionHelper.PermissionType.values()[requestCode];

        // An empty grantResults array, as when the request is interrupted, counts as denied.
        boolean isGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (!isGranted) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        switch (type) {
            case CAMERA:
                launchCamera();
                break;
            // A LOCATION grant also opens the gallery.
            case LOCATION:
            case WRITE_EXTERNAL_STORAGE:
                launchGallery();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (bitmapUri != null) {
            outState.putString("bitmap_uri_key", bitmapUri);
        }
    }

    /**
     * Clear the retained image in the activity
     */
    void clearRetainedImage() {
        DataFragment retainedFragment = (DataFragment) getSupportFragmentManager().findFragmentByTag("mitanix_start_and_validate_attachment_retained_fragment");
        // Relies on the fragment added in onCreate being present under this tag.
        retainedFragment.setData(null);
    }

    /**
     * Read the integer stored as extra "param" in the intent
     * @return Integer stored in the extra or -1
     */
    int readSourceExtra() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt returns 0 for a missing key, which selects the camera.
            return extras.getInt("param");
        }

        return -1;
    }

    /**
     * Launch the camera application to take a photo for attachment
     */
    void launchCamera() {
        // Code 2 must match the camera branch of onActivityResult.
        SdkUtils.startCamera(this, 2);
    }

    /**
     * Launch an app to get a picture from the gallery
     */
    void launchGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Code 3 must match the gallery branch of onActivityResult.
        startActivityForResult(photoPickerIntent, 3);
    }
}
