/*
 * Robolectric tests of the chat screen's styling, location rows and runtime permissions. Each test
 * runs against the local ChatServer and the fresh SDK that StandInChat sets up before every test.
 * Tests queue server messages first, then either open ChatActivity through openChat and
 * withHistory or attach a ChatFragment to a plain AppCompatActivity, and wait with await until the
 * rows they inspect are bound. Permission prompts are settled by answer, which takes the request's
 * started intent and returns a result, so each answer call must follow exactly one pending
 * request.
 */
package com.mitanix.dimelosdk.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.feature.FeatureChecker;
import com.obbera.dsi.orangemobile.R;
import app.resources.IdResources;


import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Theme, locations and permissions on the chat screen, with messages from the stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatScreenRulesTest extends StandInChat {
    /**
     * Checks that fields set on the fragment's StyleConfig before it is attached reach the
     * matching views in all four rows, while fields left unset fall back to colour resources.
     */
    @Test
    public void aStyleTheHostSetsReachesTheViewsAndTheRestComesFromResources() throws Exception {
        // The four queued messages become rows 0 to 3 in this order: agent text, user text, user
        // location, template card. The indices in fontsShown rely on that order.
        server.addAgentMessage("{\"text\":\"From the agent\"}");
        server.addAgentMessage("{\"sender\":\"user\",\"text\":\"From me\"}");
        server.addAgentMessage("{\"sender\":\"user\",\"location\":{\"address\":\"Here\",\"lat\":1,\"lng\":2}}");
        server.addAgentMessage("{\"structured_content\":{\"type\":\"template\",\"title\":\"Plan\",\"subtitle\":\"Monthly\",\"url\":\"https://example.org\"}}");
        // Configures user u-1 against localhost with the final flag false; the back-press test
        // passes true there instead.
        MitanixController.initialize(RuntimeEnvironment.getApplication()).configureAll("", null, false,
                SECRET, "", "localhost", null, null, "u-1", "", null, null, false);
        ChatFragment chat = new ChatFragment();
        ThemeFragment.StyleConfig style = chat.getStyle();
        Typeface[] fonts = new Typeface[6];
        // Builds six distinct typefaces: i below 3 gives SERIF, the rest MONOSPACE, with style i %
        // 3 + 1. So i=0 is SERIF BOLD, i=2 is SERIF BOLD_ITALIC and i=5 is MONOSPACE BOLD_ITALIC,
        // which lets assertSame tell which field reached which view.
        for (int i = 0; i < 6; i++) fonts[i] = Typeface.create(i < 3 ? Typeface.SERIF : Typeface.MONOSPACE, i % 3 + 1);
        style.messageFont = fonts[0];
        style.dateFont = fonts[1];
        style.hourTimeFont = fonts[2];
        style.structuredTitleFont = fonts[3];
        style.structuredSubtitleFont = fonts[4];
        style.structuredUrlFont = fonts[5];
        style.agentMessageTextColor = Color.MAGENTA;
        // The assertion below compares this with getTextSize, which returns pixels.
        style.messageTextSize = 33;
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow creates the fragment's views at once, so the list lookup on the next line
        // finds message_list.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chat).commitNow();
        RecyclerView list = host.findViewById(IdResources.message_list);
        View[] rows = new View[4];
        // Each pass scrolls every position into view and returns false as soon as one holder is
        // still unbound. Rows are only kept once all four are bound in the same pass.
        await(() -> {
            for (int i = 0; i < 4; i++) {
                list.scrollToPosition(i);
                if (list.findViewHolderForAdapterPosition(i) == null) return false;
                rows[i] = list.findViewHolderForAdapterPosition(i).itemView;
            }
            return true;
        });
        TextView agent = rows[0].findViewById(IdResources.text);
        assertEquals(Color.MAGENTA, agent.getCurrentTextColor());
        assertEquals(33f, agent.getTextSize(), 0);
        // Each pair is a row index and a view id, and expected[i] is the index into fonts for that
        // pair. For example, pair 3 is the user row's text and expects fonts[0], so messageFont
        // also styles the user's own messages. Pairs 5 to 7 are the card's title, subtitle and
        // url, expecting fonts 3, 4 and 5.
        int[][] fontsShown = {{0, IdResources.text}, {0, IdResources.date}, {0, IdResources.hour}, {1, IdResources.text}, {2, IdResources.text},
                {3, IdResources.title_text_view}, {3, IdResources.sub_title_text_view}, {3, IdResources.url_text_view}};
        int[] expected = {0, 1, 2, 0, 0, 3, 4, 5};
        for (int i = 0; i < expected.length; i++) {
            assertSame("view " + i, fonts[expected[i]], ((TextView) rows[fontsShown[i][0]].findViewById(fontsShown[i][1])).getTypeface());
        }
        // No user text colour was set, so the user row's text must carry the resource colour;
        // agentMessageTextColor stays on the agent row.
        assertEquals(ContextCompat.getColor(host, R.color.mitanix_user_message_text_color), ((TextView) rows[1].findViewById(IdResources.text)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(host, R.color.rc_agent_structured_message_title_color),
                ((TextView) rows[3].findViewById(IdResources.title_text_view)).getCurrentTextColor());
    }

    /**
     * Checks that a tint given to one bubble does not appear on another bubble built from the same
     * drawable resource, and that mergeFrom carries startIconRes across.
     */
    @Test
    public void aBubbleTintStaysOnItsBubbleAndAMergeKeepsTheHostsStartIcon() {
        ThemeFragment.StyleConfig style = new ThemeFragment.StyleConfig(null), merged = new ThemeFragment.StyleConfig(null);
        style.setAgentBubble(R.drawable.row_agent_message_bubble, Color.RED);
        style.setSystemBubble(R.drawable.row_agent_message_bubble, -2); // the same art, untinted
        // The tinted agent bubble is built first. Drawables loaded from one resource can share
        // their constant state, so if the red tint were set on that shared state it would show up
        // as mTint on the system bubble read next.
        style.getAgentBubble(RuntimeEnvironment.getApplication());
        assertNull(ReflectionHelpers.getField(style.getSystemBubble(RuntimeEnvironment.getApplication()).getConstantState(), "mTint"));
        style.startIconRes = R.drawable.rc_close_web_view;
        // merged had no start icon of its own, so after the merge it must hold the source's
        // resource id.
        merged.mergeFrom(style);
        assertEquals(R.drawable.rc_close_web_view, merged.startIconRes);
    }

    @Test
    public void withThreadsOnBackLeavesAChatWhoseHostHasOnlyTheChatsOwnToolbar() {
        // Same configuration as the first test except the final flag, which is true here.
        MitanixController.initialize(RuntimeEnvironment.getApplication()).configureAll("", null, false,
                SECRET, "", "localhost", null, null, "u-1", "", null, null, true);
        ChatFragment chat = new ChatFragment();
        chat.getStyle(); // as ChatActivity and the first test here do before it shows
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chat).commitNow();
        // handleBackPress must report the press as handled. The removal it queues only takes
        // effect once pending transactions run, which is why executePendingTransactions comes
        // before the isAdded check.
        assertTrue(chat.handleBackPress());
        host.getSupportFragmentManager().executePendingTransactions();
        assertFalse(chat.isAdded());
    }

    @Test
    public void aLocationMessageShowsItsAddressAndOpensAMap() throws Exception {
        // The extra d field sits beside address, lat and lng; the row must still show the address.
        server.addAgentMessage("{\"sender\":\"user\",\"location\":{\"address\":\"1 Main Street\",\"lat\":48.5,\"lng\":2.25,\"d\":100}}");
        ChatActivity chat = withHistory(openChat());
        View location = row(chat, 0);
        assertEquals("1 Main Street", text(location, IdResources.text));
        // Registers an activity with a default-category ACTION_VIEW filter for the geo scheme, so
        // the map intent has a handler to resolve to when the row is clicked.
        ComponentName maps = new ComponentName("maps.app", "maps.app.Map");
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(chat.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(chat.getPackageManager()).addIntentFilterForActivity(maps, geo);
        location.findViewById(IdResources.map_container).performClick();
        // Expected URI: latitude, comma, longitude, then the address as the q parameter with its
        // spaces left unencoded.
        assertEquals("geo:48.5,2.25?q=1 Main Street", shadowOf(chat).getNextStartedActivity().getDataString());
    }

    @Test
    public void thePermissionsAreAskedAndTheAnswersReachTheScreen() throws Exception {
        // Turns the camera feature on, then clears FeatureChecker's static cameraAvailable. That
        // way no value set before the feature was enabled remains in that field.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        Field camera = FeatureChecker.class.getDeclaredField("cameraAvailable");
        camera.setAccessible(true);
        camera.set(null, null);
        ChatActivity chat = withHistory(openChat());
        // The attachment button triggers the storage permission request; once it is granted the
        // gallery button must be visible.
        chat.findViewById(IdResources.mitanix_attachment_image_view).performClick();
        answer(chat, Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        assertEquals(View.VISIBLE, chat.findViewById(IdResources.gallery_image_view).getVisibility());

        // After the camera grant the screen must start StartAndValidateAttachmentProvider.
        // Returning RESULT_CANCELED with no data then plays the user backing out.
        chat.findViewById(IdResources.photo_camera_image_view).performClick();
        answer(chat, Manifest.permission.CAMERA, true);
        Intent photo = shadowOf(chat).getNextStartedActivity();
        assertEquals(StartAndValidateAttachmentProvider.class.getName(), photo.getComponent().getClassName());
        shadowOf(chat).receiveResult(photo, Activity.RESULT_CANCELED, null); // back without a photo

        boolean[] located = new boolean[1];
        // Replaces the delegate so that onChatOpened flips located. The test then expects that
        // flag to be set once the location grant has been answered.
        MitanixController.getInstance().configure(SECRET, "localhost", new MitanixController.SdkDelegate() {
            @Override
            public void onChatOpened(ChatFragment chatFragment) {
                located[0] = true;
            }
        });
        // The fragment is found by the tag ChatActivity adds it under, so PermissionHelper can be
        // called on it directly.
        ChatFragment screen = (ChatFragment) chat.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
        // Expects false while the permission is not yet held; the request this starts is the one
        // answer reads next.
        assertTrue(!PermissionHelper.requestPermission(screen, PermissionHelper.PermissionType.LOCATION));
        answer(chat, Manifest.permission.ACCESS_FINE_LOCATION, true);
        assertTrue(located[0]);
    }

    /**
     * Checks that a denial starts nothing. It also checks that, once the system says an
     * explanation should be shown, the dialog's positive button opens this app's details page in
     * Settings.
     */
    @Test
    public void aDeniedPermissionStartsNothingAndTheExplanationLeadsToTheSettings() throws Exception {
        ChatActivity chat = withHistory(openChat());
        ChatFragment screen = (ChatFragment) chat.getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
        assertTrue(!PermissionHelper.requestPermission(screen, PermissionHelper.PermissionType.CAMERA));
        // answer has already taken the permission request's intent, so the null check only sees
        // activities started after the denial.
        answer(chat, Manifest.permission.CAMERA, false);
        assertNull(shadowOf(chat).getNextStartedActivity());

        // With the rationale flag on, the second request must show the explanation dialog instead
        // of going to the request screen.
        shadowOf(chat.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        PermissionHelper.requestPermission(screen, PermissionHelper.PermissionType.CAMERA);
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertEquals(chat.getString(R.string.rc_permission_camera_explanation), text(explanation.getWindow().getDecorView(), android.R.id.message));
        ((androidx.appcompat.app.AlertDialog) explanation).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The settings intent may be started after the click returns, so the test waits for it
        // before taking it.
        await(() -> shadowOf(chat).peekNextStartedActivity() != null);
        Intent settings = shadowOf(chat).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data is the package scheme followed by this app's own package name.
        assertEquals("package:" + chat.getPackageName(), settings.getDataString());
    }

    /** Answers the last permission request as the system's permission screen does. */
    private static void answer(ChatActivity chat, String permission, boolean granted) throws Exception {
        // The request is taken as the next started intent, and receiveResult is given that same
        // intent so the result is delivered to that request. The assertion also checks that the
        // request was for the expected permission.
        Intent screen = shadowOf(chat).getNextStartedActivity();
        assertEquals(permission, shadowOf(chat).getLastRequestedPermission().requestedPermissions[0]);
        // Granting on the application as well keeps later permission checks consistent with the
        // result being delivered.
        if (granted) shadowOf(chat.getApplication()).grantPermissions(permission);
        // Results use 0 for granted and -1 for denied, the values of
        // PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
        shadowOf(chat).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {granted ? 0 : -1}));
        // The condition is true at once, so this call only runs one waitOnClock before the
        // caller's assertions.
        await(() -> true);
    }
}
