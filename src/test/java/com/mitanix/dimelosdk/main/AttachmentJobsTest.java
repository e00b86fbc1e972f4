/*
 * Runs ChatActivity against the server object inherited from StandInChat to check three things:
 * sending pictures from the gallery strip and from the camera, previewing and opening image
 * attachments, and opening or downloading files. Each picture is a file in the app's files dir.
 * addPicture puts it in the static media list, which MediaStoreStandIn serves as MediaStore rows,
 * and registers its content URI to read that file. freshDevice resets that list and static caches
 * before each test. Tests wait for asynchronous work with await or waitOnClock, then inspect
 * server.files, server.messages and the recorded calls.
 */
package com.mitanix.dimelosdk.main;

import static com.obbera.dsi.orangemobile.WebLayer.waitOnClock;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.obbera.dsi.orangemobile.R;
import app.feature.FeatureChecker;
import app.resources.IdResources;

import com.android.volley.NetworkDispatcher;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.mitanix.dimelosdk.utilities.CameraResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Sending images and seeing and opening attachments, from the chat screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttachmentJobsTest extends StandInChat {
    /**
     * Kept in a field so a test can pause, resume or destroy the chat it opened.
     */
    private ActivityController<ChatActivity> chat;
    /** The device's pictures, as MediaStore serves them: row id - 1 is the index. */
    static final List<File> media = new ArrayList<>();

    /**
     * Runs before every test because static state outlives a single test: the camera flag,
     * FileProvider's roots and the media list would otherwise carry over.
     */
    @Before
    public void freshDevice() throws Exception {
        Field camera = FeatureChecker.class.getDeclaredField("cameraAvailable"); // computed once, maybe by another test
        camera.setAccessible(true);
        // Null rather than false, so the flag is computed anew and sees the camera feature that is
        // set at the end of this method.
        camera.set(null, null);
        Field roots = FileProvider.class.getDeclaredField("sCache"); // holds the last test's data dir
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        media.clear();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // The camera feature is declared here, but permissions are granted test by test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
    }

    @Test
    public void anImagePickedInTheGalleryStripIsSentAsAShrunkJpeg() throws Exception {
        // A 4000 by 2000 PNG is expected to arrive as 1920 by 960, keeping its 2:1 ratio.
        addPicture("big.png", Bitmap.createBitmap(4000, 2000, Bitmap.Config.ARGB_8888), Bitmap.CompressFormat.PNG);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity activity = withHistory(chat = openChat());
        sendFirstPicture(activity);
        JSONObject sent = storedAttachment();
        byte[] stored = server.files.get(sent.getString("uuid"));
        // A leading 0xFF shows the stored bytes were re-encoded as JPEG, even though the picture
        // was a PNG.
        assertEquals((byte) 0xFF, stored[0]);
        Bitmap image = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertArrayEquals(new int[] {1920, 960}, new int[] {image.getWidth(), image.getHeight()});
        // The chat row shows the shrunk image that was sent, not the original file.
        assertEquals(1920, shownImage(activity, 0).getWidth());
    }

    @Test
    public void aPhotoTakenWithTheCameraIsSent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity activity = withHistory(chat = openChat());
        // The attachment button opens the bar, and its camera button then starts an activity for a
        // result.
        activity.findViewById(IdResources.mitanix_attachment_image_view).performClick();
        activity.findViewById(IdResources.photo_camera_image_view).performClick();
        Intent validate = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(StartAndValidateAttachmentProvider.class.getName(), activity.getPackageManager().resolveActivity(validate, 0).activityInfo.name);
        // Robolectric does not launch started activities, so the provider is built by hand from
        // the intent it was given.
        StartAndValidateAttachmentProvider provider = Robolectric.buildActivity(StartAndValidateAttachmentProvider.class, validate).setup().get();
        Intent camera = shadowOf(provider).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        try (FileOutputStream out = new FileOutputStream(CameraResult.getPath())) { // the camera app writes the photo
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The photo was written at CameraResult.getPath before this result is delivered, which is
        // where the provider reads it.
        shadowOf(provider).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(provider.isFinishing());
        // The provider's result code and intent are handed back to the chat by hand, and the chat
        // then uploads the photo.
        shadowOf(activity).receiveResult(validate, shadowOf(provider).getResultCode(), shadowOf(provider).getResultIntent());
        await(() -> server.files.size() == 1);

        byte[] stored = server.files.values().iterator().next();
        Bitmap photo = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // At 640 by 480 the photo is sent at its own size, unshrunk.
        assertArrayEquals(new int[] {640, 480}, new int[] {photo.getWidth(), photo.getHeight()});
        assertEquals(640, shownImage(activity, 0).getWidth());
    }

    @Test
    public void anImageAttachmentIsPreviewedOpenedFullScreenAndShared() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The server serves the JPEG as f-1, and agentAttachment also uses that URL as the preview
        // because the type is an image.
        agentAttachment("f-1", "image/jpeg", jpeg.toByteArray());
        ChatActivity activity = withHistory(chat = openChat());
        assertEquals(300, shownImage(activity, 0).getWidth());
        // Tapping the preview starts AttachmentActivity, which is then built from the started
        // intent.
        row(activity, 0).findViewById(IdResources.image).performClick();

        AttachmentActivity full = Robolectric.buildActivity(AttachmentActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ImageView image = full.findViewById(R.id.image);
        await(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(300, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(1, calls("GET", "/files/f-1").size()); // the full image came from the preview's cache entry
        shadowOf(full).clickMenuItem(R.id.share_button);
        // The started intent carries the share intent inside EXTRA_INTENT, as a chooser does.
        Intent share = shadowOf(full).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is shared through the app's FileProvider authority, so the receiving app gets
        // a content URI rather than a file path.
        assertEquals("com.obbera.dsi.orangemobile.mitanix.fileprovider", shared.getAuthority());
        // Reading that URI back gives the 200-pixel-high image, so the file behind it holds the
        // picture.
        assertEquals(200, BitmapFactory.decodeStream(full.getContentResolver().openInputStream(shared)).getHeight());
    }

    @Test
    public void aGifIsSentAsItIsAndOpensThroughGlide() throws Exception {
        // The GIF bytes are written to a file and added as the only picture on the device.
        byte[] gif = Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==");
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.gif");
        Files.write(file.toPath(), gif);
        addPicture(file);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity activity = withHistory(chat = openChat());
        sendFirstPicture(activity);
        JSONObject sent = storedAttachment();
        // The GIF keeps its content type and its exact bytes, unlike the PNG above, which was
        // re-encoded.
        assertEquals("image/gif", sent.getString("contentType"));
        assertArrayEquals(gif, server.files.get(sent.getString("uuid")));

        // The activity is opened directly with the stored dataURL, and a GlideDrawable (not a
        // BitmapDrawable) shows that the image was loaded through Glide.
        Intent open = new Intent(activity, AttachmentActivity.class).putExtra("dataURL", sent.getString("dataURL"));
        ImageView image = Robolectric.buildActivity(AttachmentActivity.class, open).setup().get().findViewById(R.id.image);
        await(() -> image.getDrawable() instanceof GlideDrawable);
    }

    @Test
    public void aFileOpensInAViewerOrElseIsDownloadedAndHandedOn() throws Exception {
        agentAttachment("f-2", "application/pdf", "%PDF-1.4 a file".getBytes());
        ChatActivity activity = withHistory(chat = openChat());
        // The first tap on the file cell tries an app that views the URL directly.
        row(activity, 0).findViewById(IdResources.small_cell_view).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://localhost/api/1.0/files/f-2", view.getDataString()); // no session token for another app

        chat.pause().resume(); // back from the viewer
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no viewer: it is downloaded
        // Counts the Volley network threads before the download, so the end of the test can see
        // the download's threads gone.
        long dispatchers = networkThreads();
        row(activity, 0).findViewById(IdResources.small_cell_view).performClick();
        // Checking is turned off again, so intents started later are recorded without needing an
        // activity that resolves them.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        Intent[] send = new Intent[1];
        // send is a one-slot array so the lambda can store the intent it found.
        await(() -> (send[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, send[0].getAction());
        // The handed-on URI reads back exactly the bytes the server served.
        assertEquals("%PDF-1.4 a file", new String(activity.getContentResolver().openInputStream(send[0].getData()).readAllBytes()));
        shadowOf(activity).receiveResult(send[0], Activity.RESULT_OK, null); // the app it went to reports success
        // Once the success result comes back, the latest dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        await(() -> networkThreads() <= dispatchers); // the download's threads end with it
    }

    @Test
    public void aFileOpenedInALaterChatShowsItsWaitInThatChat() throws Exception {
        agentAttachment("f-4", "application/pdf", "a file".getBytes());
        ChatActivity first = withHistory(chat = openChat());
        // With activity checks on, the PDF has no viewer, so the taps take the download path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(first, 0).findViewById(IdResources.small_cell_view).performClick();
        // The first chat is destroyed while its download may still be running.
        chat.pause().stop().destroy();
        ChatActivity later = withHistory(chat = openChat());
        row(later, 0).findViewById(IdResources.small_cell_view).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog's base context must be the later activity, not the destroyed one.
        assertEquals(later, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void aFailedDownloadHandsNothingOn() throws Exception {
        // Without data, the URL names a file the server was never given, so the GET fails.
        agentAttachment("f-3", "application/pdf", null);
        ChatActivity activity = withHistory(chat = openChat());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        row(activity, 0).findViewById(IdResources.small_cell_view).performClick();
        await(() -> !calls("GET", "/files/f-3").isEmpty());
        // Gives the app time to start an activity after the failed GET, and none should be
        // started.
        waitOnClock(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // No file named after the attachment is left in the external files dir.
        assertFalse(new File(activity.getExternalFilesDir(null), "f-3.bin").exists());
    }

    @Test
    public void anUnreadablePictureIsNotSentAndADeniedCameraStartsNothing() throws Exception {
        File broken = new File(RuntimeEnvironment.getApplication().getFilesDir(), "broken.jpg");
        Files.write(broken.toPath(), "not an image".getBytes());
        addPicture(broken);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChatActivity activity = withHistory(chat = openChat());
        // The broken file is picked and sent, yet nothing may be posted.
        sendFirstPicture(activity);
        activity.findViewById(IdResources.photo_camera_image_view).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        // The camera permission request is answered with a denial.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // Waits for a POST that should never come, then confirms there is none and that the
        // backend holds no message.
        waitOnClock(() -> !calls("POST", "/messages").isEmpty());
        assertTrue(calls("POST", "/messages").isEmpty());
        assertTrue(MitanixController.getInstance().components.backend.getMessages().isEmpty());
        // Any activity started may only be the permission request itself, never a camera or
        // provider.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started.getAction()); // no camera
        }
    }

    /** Volley's network threads that are running. */
    private static long networkThreads() {
        // Finds them by type among all live threads, so the count can be compared before and after
        // a download.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** The image shown in the list row at a position. */
    private static Bitmap shownImage(ChatActivity activity, int position) throws Exception {
        RecyclerView list = activity.findViewById(IdResources.message_list);
        ImageView[] image = new ImageView[1];
        // Scrolling and lookup happen inside the wait because the row may not be bound yet and its
        // image loads asynchronously, so the wait succeeds only once a BitmapDrawable is set.
        await(() -> {
            list.scrollToPosition(position);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            image[0] = holder == null ? null : holder.itemView.findViewById(IdResources.image);
            return image[0] != null && image[0].getDrawable() instanceof BitmapDrawable;
        });
        return ((BitmapDrawable) image[0].getDrawable()).getBitmap();
    }

    /** Opens the attachment bar, taps the first picture of the gallery strip and presses send. */
    private static void sendFirstPicture(ChatActivity activity) throws Exception {
        activity.findViewById(IdResources.mitanix_attachment_image_view).performClick();
        RecyclerView strip = activity.findViewById(IdResources.gallery_list_view);
        await(() -> strip.getAdapter() != null && strip.getAdapter().getItemCount() > 0);
        // The strip is laid out by hand so that its first holder exists to be clicked.
        strip.layout(0, 0, 1000, 300);
        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(IdResources.image_clickable_frame).performClick();
        // Send is pressed only after the first picture shows as selected.
        waitOnClock(() -> strip.findViewHolderForAdapterPosition(0).itemView.isSelected());
        activity.findViewById(IdResources.mitanix_send_button).performClick();
    }

    /** The one attachment the stand-in has stored, as the first message sent describes it. */
    private static JSONObject storedAttachment() throws Exception {
        // Waits until exactly one file is stored, then reads the first message the server kept.
        await(() -> server.files.size() == 1);
        return server.messages.get(0).getJSONArray("attachments").getJSONObject(0);
    }

    /** An agent message with one attachment that the stand-in serves (or not, without data). */
    private static void agentAttachment(String uuid, String type, byte[] data) throws Exception {
        // With data, the server stores the file and returns its URL; without data, the URL is
        // built from the uuid alone.
        String url = data != null ? server.addFile(uuid, type, data) : "https://localhost/api/1.0/files/" + uuid;
        JSONObject attachment = new JSONObject().put("uuid", uuid).put("contentType", type).put("filename", uuid + ".bin")
                .put("dataURL", url).put("length", 1000).put("imageSize", new JSONArray().put(300).put(200));
        // Only image types get a previewURL, and it is the same URL as the data.
        if (type.startsWith("image/")) attachment.put("previewURL", url);
        server.addAgentMessage(new JSONObject().put("text", "").put("attachments", new JSONArray().put(attachment)).toString());
    }

    /** A picture on the device: a file, its MediaStore row and what its content URI reads. */
    private static void addPicture(String name, Bitmap bitmap, Bitmap.CompressFormat format) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 matters for JPEG only, since PNG ignores it.
            bitmap.compress(format, 100, out);
        }
        addPicture(file);
    }

    private static void addPicture(File file) {
        // The list index is the row id minus one, so the URI number is the new size of the list.
        media.add(file);
        // Each read of the content URI opens the file afresh, and a missing file fails the test.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
                Uri.parse("content://media/external/images/media/" + media.size()), () -> {
                    try {
                        return new FileInputStream(file);
                    } catch (FileNotFoundException e) {
                        throw new AssertionError(e);
                    }
                });
    }

    /** MediaStore's provider: one row (_id, _data) a picture, for the gallery query and for one picture's URI. */
    public static class MediaStoreStandIn extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data"});
            // Rows go from the highest id down, so the picture added last comes first. A URI with
            // two path segments lists every picture, and any other URI must end in the row id to
            // match one.
            for (int i = media.size(); i >= 1; i--) {
                if (uri.getPathSegments().size() == 2 || uri.getLastPathSegment().equals(String.valueOf(i))) {
                    // i is 1-based, so its file sits at i - 1.
                    cursor.addRow(new Object[] {i, media.get(i - 1).getPath()});
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Type lookup and writes are inert here: they return null or zero.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
