/*
 * Shows one chat attachment image full screen and lets the user share it. onCreate styles the
 * toolbar from intent extras and optional app resources, then asks the backend ChatManager to load
 * the picture named by the "dataURL" extra. The load callback switches the ViewFlipper to child 0
 * when the result is empty, 1 when the image is shown, and 2 on error. The loaded ImageData is
 * kept in image. The share menu item only acts once it is set: it writes the image to a file under
 * the app's files directory and offers it to other apps through a FileProvider URI.
 */
package com.mitanix.dimelosdk.main;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;

import com.obbera.dsi.orangemobile.R;
import app.utils.SdkLog;
import app.image.ImageData;

import com.bumptech.glide.Glide;

import com.mitanix.dimelosdk.utilities.DMXZoomageView.DMXZoomageView;
import com.mitanix.dimelosdk.utilities.TypefaceBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Use this class to show the content of your Attachment in a full-screen ImageView
 */
public class AttachmentActivity extends AppCompatActivity {
    private DMXZoomageView imageView;
    /**
     * Set by the load callback and null until a picture arrives; while it is null the share item
     * does nothing.
     */
    private ImageData image;
    /**
     * Tint for the share icon, read in onCreate before the options menu is built.
     */
    private int tintColor;

    /**
     * @param toolbar Link used to configure the toolbar.
     */
    private void configureToolbar(final Toolbar toolbar) {
        // Each resource is looked up by name in the app package, and getIdentifier returns 0 when
        // it does not exist, so every customisation below is optional.
        int backgroundColorId = getResources().getIdentifier("mitanix_toolbar_background_color", "color", getPackageName());
        int backgroundDrawableTintColorId = getResources().getIdentifier("mitanix_toolbar_background_drawable_tint", "color", getPackageName());
        int backgroundDrawableId = getResources().getIdentifier("mitanix_toolbar_background_drawable", "drawable", getPackageName());
        if (backgroundDrawableId != 0 && getSupportActionBar() != null) {
            Drawable backgroundDrawable = ContextCompat.getDrawable(this, backgroundDrawableId);
            if (backgroundDrawableTintColorId != 0) {
                backgroundDrawable = DrawableCompat.wrap(backgroundDrawable);
                DrawableCompat.setTint(backgroundDrawable, ContextCompat.getColor(this, backgroundDrawableTintColorId));
            }
            ((ImageView) toolbar.findViewById(R.id.myToolbarBackground)).setImageDrawable(backgroundDrawable);
        }
        // A color resource is applied even when a background drawable was also set. The theme's
        // colorPrimary is used only when neither resource exists, and the toolbar keeps its
        // default if that attribute does not resolve.
        if (backgroundColorId != 0) {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, backgroundColorId));
        }
        if (backgroundColorId == 0 && backgroundDrawableId == 0) {
            TypedValue value = new TypedValue();
            if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true)) {
                toolbar.setBackgroundColor(value.data);
            }
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The up arrow acts like the back button; it does not navigate to a parent activity.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            int navigationIconId = getResources().getIdentifier("mitanix_navigation_icon", "drawable", getPackageName());
            if (navigationIconId != 0) {
                toolbar.setNavigationIcon(navigationIconId);
            }
        }

        int displayTitleBoolId = getResources().getIdentifier("mitanix_toolbar_display_title", "bool", getPackageName());
        //If it is "false" hide the name of the toolbar
        if (displayTitleBoolId != 0 && !getResources().getBoolean(displayTitleBoolId)) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            int titleId = getResources().getIdentifier("mitanix_toolbar_title", "string", getPackageName());
            if (titleId != 0) {

                getSupportActionBar().setTitle(getString(titleId));

                // Bundle.getBinder needs API 18, hence the version check. The font arrives in the
                // extras as a TypefaceBinder, and its typeface is set on the toolbar's child at
                // index 1, which must be the title TextView for the cast to succeed.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getIntent().getExtras() != null && getIntent().getExtras().getBinder("navigationBarTitleFont") != null){
                    Typeface typeface = ((TypefaceBinder) getIntent().getExtras().getBinder("navigationBarTitleFont")).getTypeface();
                    if(typeface != null){
                        ((TextView) toolbar.getChildAt(1)).setTypeface(typeface);
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mitanix_attachment_activity);

        Bundle extrasBundle = getIntent().getExtras();
        // -2 is used for both colors when the caller passes no extra. getExtras is dereferenced
        // directly, so this activity must be started with extras.
        tintColor = extrasBundle.getInt("navigationBarItemTintColor", -2);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(extrasBundle.getInt("navigationBarTitleColor", -2));
        setSupportActionBar(toolbar);
        configureToolbar(toolbar);

        final String url = extrasBundle.getString("dataURL", "");
        final ViewFlipper flipper = findViewById(R.id.attachment_layout);
        imageView = findViewById(R.id.image);
        ImageView imageReload = findViewById(R.id.reload_image);

        imageView.setContentDescription(MitanixController.getInstance().getStringFromKey(this, "attachment_img", R.string.rc_attachment_img));
        imageReload.setContentDescription(MitanixController.getInstance().getStringFromKey(this, "reload_img", R.string.rc_reload_img));

        // Without a set-up controller there is no backend to load from, so the screen closes
        // before any picture request is made.
        if (!MitanixController.isSetUp()) {
            finish();
            return;
        }

        ChatManager chatManager = MitanixController.getInstanceFor(this).components.backend;
        // onQueued changes nothing, so the flipper keeps the child the layout shows first until a
        // final result arrives.
        chatManager.loadPicture(url, new ChatManager.PictureCallback() {
            @Override
            public void onEmpty() {
                flipper.setDisplayedChild(0);
            }

            @Override
            public void onResult(ImageData imageData, boolean fromCache) {
                image = imageData;
                // GIFs are given to Glide as raw bytes so they can animate; other formats use the
                // already decoded bitmap. Glide is bound to the application context, not to the
                // activity.
                if (imageData.isGif()) {
                    MitanixController.ensureInitialized();
                    Glide
                        .with(getApplicationContext())
                        .load(imageData.bytes)
                        .into(imageView);
                } else {
                    imageView.setImageBitmap(imageData.bitmap);
                }
                flipper.setDisplayedChild(1);
            }

            @Override
            public void onError(MessagingApi.ApiError error) {
                flipper.setDisplayedChild(2);
            }

            @Override
            public void onQueued() {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mitanix_share_button, menu);
        menu.getItem(0).setTitle(MitanixController.getInstance().getStringFromKey(this, "share", R.string.rc_share));

        Drawable shareIcon = menu.getItem(0).getIcon();
        // mutate() gives this icon its own state, so the color filter does not tint other uses of
        // the same drawable. SRC_IN recolors only the icon's opaque pixels.
        shareIcon.mutate();
        shareIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.share_button) {
            // Sharing needs a loaded image with pixel data and a known format, because the format
            // supplies both the file extension and the compression format.
            if (image != null && image.hasImage() && !image.isUnknown()) {
                File imageFolder = new File(getFilesDir(), "mitanix_shared_images");
                // The file name is fixed per format, so each share overwrites the previous file
                // with that extension and copies do not pile up.
                File imageFile = new File(imageFolder, "shared_image." + image.format.toString());

                FileOutputStream oStream = null;
                try {

                    if (!imageFolder.exists()) {
                        // If the folder or the file cannot be created, the menu event is reported
                        // as unhandled and nothing is shared.
                        if (!imageFolder.mkdir()) return false;
                    }

                    if (!imageFile.exists()) {
                        if (!imageFile.createNewFile()) return false;
                    }

                    oStream = new FileOutputStream(imageFile);
                    // GIFs are written out as their original bytes, other images are compressed from the bitmap
                    if (image.isGif()) {
                        oStream.write(image.bytes, 0, image.bytes.length);
                    } else {
                        try {
                            // 100 is the top compression quality. An OutOfMemoryError is caught
                            // and logged, and sharing continues with whatever was written.
                            image.bitmap.compress(image.format.toCompressFormat(), 100, oStream);
                        } catch (OutOfMemoryError error) {
                            SdkLog.debug("Failed to compress image (OutOfMemoryError), it will be shared without compression");
                        }
                    }
                } catch (Exception e) {
                    // Other failures are only printed; the share intent below is still sent with
                    // the file as it stands.
                    e.printStackTrace();
                } finally {
                    try {
                        if (oStream != null) {
                            oStream.close();
                        }
                    } catch (IOException ie) {
                        ie.printStackTrace();
                    }
                }

                // The authority must match a FileProvider the app declares, with a path covering
                // this files-directory folder; otherwise getUriForFile throws
                // IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".mitanix.fileprovider", imageFile);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(image.mimeType());
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // The read grant lets the chosen app open the content URI.
                shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(shareIntent, MitanixController.getInstance().getStringFromKey(this, "share", R.string.rc_share)));
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
