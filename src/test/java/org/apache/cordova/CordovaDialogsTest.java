/*
 * Calls showAlert, showConfirm, showPrompt and destroyLastDialog on a g built over a plain
 * Robolectric activity. Each reported outcome is recorded as "ok:text", and the whole list is
 * compared at the end. Buttons are clicked and back keys dispatched on the latest AlertDialog. The
 * main looper is idled after each step, so posted click and dismiss work has run before the next
 * check.
 */
package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CordovaDialogsTest {
    private final List<String> results = new ArrayList<>();
    /**
     * For example, a prompt accepted with "Ann" records "true:Ann", and a cancelled dialog records
     * "false:null".
     */
    private final g.Result record = (ok, text) -> results.add(ok + ":" + text);
    /**
     * JUnit makes a new test instance per test, so each test gets its own activity and results
     * list.
     */
    private final g dialogs = new g(Robolectric.buildActivity(Activity.class).setup().get());

    private static AlertDialog shown() {
        // Robolectric keeps the most recently shown AlertDialog, so these helpers act on the last
        // dialog opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static AlertDialog press(int button) {
        AlertDialog dialog = shown();
        dialog.getButton(button).performClick();
        // Runs anything the click posted to the main looper, so results and isShowing are current.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static void back() {
        // Both ACTION_DOWN and ACTION_UP are sent, as a real back press delivers both.
        shown().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shown().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void buttonsReportTheirOutcome() {
        dialogs.showAlert("Hello", record);
        assertFalse(press(DialogInterface.BUTTON_POSITIVE).isShowing());
        dialogs.showConfirm("Sure?", record);
        press(DialogInterface.BUTTON_POSITIVE);
        dialogs.showConfirm("Sure?", record);
        press(DialogInterface.BUTTON_NEGATIVE);
        dialogs.showPrompt("Name?", "Bob", record);
        // The prompt's custom view is taken as the EditText that holds the default text.
        EditText input = (EditText) shadowOf(shown()).getView();
        assertEquals("Bob", input.getText().toString());
        input.setText("Ann");
        press(DialogInterface.BUTTON_POSITIVE);
        dialogs.showPrompt("Name?", null, record);
        press(DialogInterface.BUTTON_NEGATIVE);
        // One entry per dialog, in order: alert ok, confirm ok, confirm cancel, prompt ok with the
        // edited text, then prompt cancel with null text.
        assertEquals(Arrays.asList("true:null", "true:null", "false:null", "true:Ann", "false:null"), results);
    }

    @Test
    public void backKeyAndCancelLast() {
        dialogs.showAlert("Hello", record);
        // Back on an alert is expected to report ok ("true:null").
        back();
        assertFalse(shown().isShowing());
        dialogs.showConfirm("Sure?", record);
        back();
        assertFalse(shown().isShowing());
        // One answer for one press of back, and no cancel after it.
        assertEquals(Arrays.asList("true:null", "false:null"), results);
        results.clear();
        dialogs.showPrompt("Name?", "", record);
        AlertDialog prompt = shown();
        // onBackPressed is expected neither to close the prompt nor to add a result, as the later
        // list shows.
        prompt.onBackPressed();
        assertTrue(prompt.isShowing());
        dialogs.showConfirm("Sure?", record);
        // Only the confirm opened last is expected to close, adding one "false:null"; the earlier
        // prompt stays open.
        dialogs.destroyLastDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("false:null"), results);
        assertFalse(shown().isShowing());
        assertTrue(prompt.isShowing());
    }
}
