package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.widget.Toolbar;

import app.chat.sdk.R;

import com.mitanix.dimelosdk.utilities.DMXZoomageView.DMXZoomageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttachmentActivityTest {
    @Test
    public void opensWithTheZoomableImageAndTheShareButton() {
        Application app = RuntimeEnvironment.getApplication();
        MitanixController.initialize(app);
        Intent intent = new Intent(app, AttachmentActivity.class).putExtra("dataURL", "http://localhost/a.png");
        AttachmentActivity activity = Robolectric.buildActivity(AttachmentActivity.class, intent).setup().get();
        assertTrue(activity.findViewById(R.id.image) instanceof DMXZoomageView);
        assertNotNull(activity.findViewById(R.id.attachment_layout));
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.share_button));
    }
}
