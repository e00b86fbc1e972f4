package org.apache.cordova;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Builds modal dialogs. Only the most recent one is kept in b, so earlier dialogs cannot be
 * cancelled through a().
 */
public class g {
    private AlertDialog b;
    private final Context a;

    // Receives whether the dialog was accepted and, for prompts, the entered text.
    public interface j {
        void a(boolean success, String newValue);
    }

    public g(Context ctx) {
        a = ctx;
    }

    /**
     * Has no effect if no dialog has been shown yet.
     */
    public void a() {
        if (b != null) {
            b.cancel();
        }
    }

    /**
     * Prompt dialog. OK passes the entered text, possibly empty. Cancel passes false with null.
     */
    public void a(String message, String defaultValue, final j callback) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(a);
        dlg.setMessage(message);
        final EditText input = new EditText(a);
        if (defaultValue != null) {
            input.setText(defaultValue);
        }
        dlg.setView(input);
        // Not cancelable, so back and outside touches cannot close it without one of the two
        // buttons.
        dlg.setCancelable(false);
        dlg.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String userText = input.getText().toString();
                callback.a(true, userText);
            }
        });
        dlg.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.a(false, null);
            }
        });
        b = dlg.show();
    }

    /**
     * Alert dialog. OK and the back key both report true, while a cancel reports false.
     */
    public void a(String message, final j callback) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(a);
        dlg.setMessage(message);
        dlg.setTitle("Alert");
        dlg.setCancelable(true);
        dlg.setPositiveButton(android.R.string.ok,
                new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.a(true, null);
            }
        });
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                callback.a(false, null);
            }
        });
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Every key is consumed. Back reports true once, when it is released, and closes
                // the dialog without the cancel that would report false.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    callback.a(true, null);
                    dialog.dismiss();
                }
                return true;
            }
        });
        b = dlg.show();
    }

    /**
     * Confirm dialog. OK reports true; Cancel, the back key and cancellation report false.
     */
    public void b(String message, final j callback) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(a);
        dlg.setMessage(message);
        dlg.setTitle("Confirm");
        dlg.setCancelable(true);
        dlg.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.a(true, null);
            }
        });
        dlg.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                callback.a(false, null);
            }
        });
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                callback.a(false, null);
            }
        });
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    callback.a(false, null);
                    dialog.dismiss();
                }
                return true;
            }
        });
        b = dlg.show();
    }

    };
