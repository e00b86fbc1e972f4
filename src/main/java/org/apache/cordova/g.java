/*
 * Shows prompt, alert and confirm dialogs in the given context and reports the user's answer
 * through a Result callback: true for acceptance, false for refusal, plus the typed text for
 * prompts. Each method builds the dialog and wires its buttons, cancel handling and key handling
 * to the callback. It then shows the dialog and records it so destroyLastDialog() can cancel it.
 */
package org.apache.cordova;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Builds modal dialogs. Only the most recent one is kept in lastHandledDialog, so earlier dialogs
 * cannot be cancelled through destroyLastDialog().
 */
public class g {
    private AlertDialog lastHandledDialog;
    /**
     * Used both for the dialog builders and for the prompt's text field.
     */
    private final Context dialogContext;

    // Receives whether the dialog was accepted and, for prompts, the entered text.
    public interface Result {
        void gotResult(boolean success, String newValue);
    }

    public g(Context ctx) {
        dialogContext = ctx;
    }

    /**
     * cancel() fires the dialog's cancel listener, so an alert or confirm reports false, while a
     * prompt has no cancel listener and closes without any callback. The field is left set
     * afterwards.
     */
    public void destroyLastDialog() {
        if (lastHandledDialog != null) {
            lastHandledDialog.cancel();
        }
    }

    public void showPrompt(String message, String defaultValue, final Result callback) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(dialogContext);
        dlg.setMessage(message);
        final EditText input = new EditText(dialogContext);
        // A null default leaves the field empty.
        if (defaultValue != null) {
            input.setText(defaultValue);
        }
        dlg.setView(input);
        // The prompt cannot be cancelled, so one of its two buttons is the only way to answer. OK
        // passes the typed text, even when it is empty, and Cancel passes null.
        dlg.setCancelable(false);
        dlg.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String userText = input.getText().toString();
                callback.gotResult(true, userText);
            }
        });
        dlg.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.gotResult(false, null);
            }
        });
        lastHandledDialog = dlg.show();
    }

    public void showAlert(String message, final Result callback) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(dialogContext);
        dlg.setMessage(message);
        // An alert has only OK, so success is true both for OK and for back.
        dlg.setTitle("Alert");
        dlg.setCancelable(true);
        dlg.setPositiveButton(android.R.string.ok,
                new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.gotResult(true, null);
            }
        });
        // False is reported only when the dialog is cancelled some other way, for example by
        // destroyLastDialog().
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                callback.gotResult(false, null);
            }
        });
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Every key is consumed. Back reports true once, when it is released, and closes
                // the dialog without the cancel that would report false.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    callback.gotResult(true, null);
                    dialog.dismiss();
                }
                return true;
            }
        });
        lastHandledDialog = dlg.show();
    }

    public void showConfirm(String message, final Result callback) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(dialogContext);
        dlg.setMessage(message);
        dlg.setTitle("Confirm");
        // The key listener below swallows back, so cancellation reaches the cancel listener only
        // by other routes such as destroyLastDialog().
        dlg.setCancelable(true);
        dlg.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.gotResult(true, null);
            }
        });
        // OK and Cancel each dismiss the dialog without cancelling it, so each button produces
        // exactly one callback.
        dlg.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                callback.gotResult(false, null);
            }
        });
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                callback.gotResult(false, null);
            }
        });
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // As in showAlert, every key is consumed, but here back counts as a refusal. It
                // reports false on release and dismisses the dialog without triggering the cancel
                // listener, so false is not reported twice.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    callback.gotResult(false, null);
                    dialog.dismiss();
                }
                return true;
            }
        });
        lastHandledDialog = dlg.show();
    }

    };
