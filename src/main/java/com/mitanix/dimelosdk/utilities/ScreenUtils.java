/*
 * Stateless static helpers that read pixel sizes from the display, the window and system
 * resources. They also report connectivity and file paths and build simple backgrounds and badge
 * sizes. The measured inset methods compare the window's visible frame with the height of its root
 * view, so their results are correct only once the window has been laid out. When a resource,
 * service or row is missing they return 0, false or null rather than throwing.
 */
package com.mitanix.dimelosdk.utilities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * Screen sizes, units, connectivity and small view helpers.
 */
public class ScreenUtils {

    public static int dpToPx(Context context, int dp) {
        // The result is rounded to the nearest pixel: at density 2.625, 10 dp is 26.25 and gives
        // 26.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getStatusBarHeight(Activity activity) {
        return getStatusBarHeight(activity, false);
    }

    /**
     * measured: the height the status bar takes in the window now (0 when hidden); otherwise the
     * system's status bar dimension.
     */
    public static int getStatusBarHeight(Activity activity, boolean measured) {
        if (measured) {
            // The visible frame starts where the window's usable area begins, so its top edge is
            // the space taken above it.
            return visibleFrame(activity.getWindow().getDecorView()).top;
        }
        return systemDimension(activity, "status_bar_height");
    }

    public static int getNavigationBarHeight(Activity activity) {
        return getNavigationBarHeight(activity, false);
    }

    /**
     * measured: the height the navigation bar takes below the window now (0 when hidden);
     * otherwise the system's navigation bar dimension.
     */
    public static int getNavigationBarHeight(Activity activity, boolean measured) {
        if (measured) {
            View decor = activity.getWindow().getDecorView();
            // Clamped at 0 so that a visible frame reaching below the decor view never gives a
            // negative height.
            return Math.max(0, decor.getHeight() - visibleFrame(decor).bottom);
        }
        return systemDimension(activity, "navigation_bar_height");
    }

    /**
     * The part of the window below the view's visible frame, e.g. the keyboard or navigation bar.
     */
    public static int getViewInset(View view) {
        View root = view.getRootView();
        // With a root 2000 high and the keyboard leaving the visible frame ending at 1200, the
        // inset is 800.
        return Math.max(0, root.getHeight() - visibleFrame(root).bottom);
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as not connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isCurrentYear(Date date) {
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        // Both calendars use the default time zone and locale, so the year is compared as the
        // device sees it.
        return then.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * The file path behind a file: or MediaStore content: URI, or null when there is none.
     */
    public static String getFilePath(Context context, Uri uri) {
        // A file URI already holds the path, so no query is made.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // Only the DATA column is asked for; a provider without it throws, and that is caught
            // below and turned into null.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The cursor is closed on every path, including the early return of the path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * pressedColor while pressed or selected, normalColor otherwise.
     */
    public static Drawable selectableBackground(int normalColor, int pressedColor) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        drawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(pressedColor));
        // The empty state set matches every state, and a StateListDrawable uses the first match,
        // so this entry must come last.
        drawable.addState(new int[]{}, new ColorDrawable(normalColor));
        return drawable;
    }

    /**
     * Keeps a one-digit badge round and widens it to fit the text shown for larger counts
     * ("99+" above 99).
     */
    public static void setBadgeSize(TextView badge, int count) {
        // Only the label's width is measured here; the caller sets the badge's text itself.
        String label = count > 99 ? "99+" : String.valueOf(count);
        int textWidth = (int) Math.ceil(badge.getPaint().measureText(label));
        ViewGroup.LayoutParams params = badge.getLayoutParams();
        if (params == null) {
            return;
        }
        // A fixed height comes from the params, and otherwise the current height is used, which is
        // 0 before layout.
        int height = params.height > 0 ? params.height : badge.getHeight();
        // With a height of 40 and padding of 8 on each side, a label 10 wide gives 26, so the
        // badge stays 40 wide and round. A label 30 wide gives 46, so the badge widens.
        params.width = Math.max(height, textWidth + badge.getPaddingLeft() + badge.getPaddingRight());
        badge.setLayoutParams(params);
    }

    private static Rect visibleFrame(View view) {
        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        return frame;
    }

    private static int systemDimension(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension, and that yields a
        // height of 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
