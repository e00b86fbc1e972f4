package app.utils.anim;

import android.view.View;

/**
 * Short view animations: the footer panel slides along Y (open at translation 0), and a view
 * fades out and back in around a change.
 */
public class ViewAnimations {
    private static final long DURATION = 200;

    /**
     * Moves the view down by its own height, out of sight.
     */
    public static void slideOut(View view) {
        view.animate().translationY(view.getHeight()).setDuration(DURATION);
    }

    /**
     * Moves the view back to translation 0.
     */
    public static void slideIn(View view) {
        view.animate().translationY(0).setDuration(DURATION);
    }

    /**
     * Fades the view out, runs change, then fades the view back in; once the view has left its
     * window (its screen is gone), change is not run.
     */
    public static void animateChange(final View view, final Runnable change) {
        view.animate().alpha(0f).setDuration(DURATION / 2).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (!view.isAttachedToWindow()) {
                    return;
                }
                change.run();
                view.animate().alpha(1f).setDuration(DURATION / 2);
            }
        });
    }
}
