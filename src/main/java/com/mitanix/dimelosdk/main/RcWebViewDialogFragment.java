/*
 * Shows a web page in a dialog anchored to the bottom of the screen, with a themed toolbar holding
 * back, forward, title and close controls, a progress bar and a spinner. showDialog stores the
 * theme, listener and animation choice and then shows the fragment. The url and window height come
 * from the fragment arguments, read in onCreate and onCreateDialog, and saved state can replace
 * the url, title, animation flag and progress. setupViews builds the toolbar, creates the WebView
 * the first time only, and loads the url at once when online; otherwise the load waits for a
 * connectivity broadcast from the receiver registered in onResume. The page's chrome client feeds
 * progress and titles back into the toolbar, scripts can close the dialog or set its title through
 * a JavaScript bridge, and onDestroyView tells the dismiss listener.
 */
package com.mitanix.dimelosdk.main;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentManager;

import com.obbera.dsi.orangemobile.R;
import app.resources.IdResources;
import app.utils.SdkLog;
import com.mitanix.dimelosdk.main.ThemeFragment.StyleConfig;
import com.mitanix.dimelosdk.utilities.ScreenUtils;

/**
 * This is a WebView wrapped into a Dialog.
 */
public class RcWebViewDialogFragment extends AppCompatDialogFragment implements ConnectionChangeReceiver.ConnectivityListener {

    /**
     * Null when showDialog was not called on this instance, so each use checks it first.
     */
    private DismissListener dismissListener;
    /**
     * A new instance is created on each onResume and unregistered in onPause.
     */
    private ConnectionChangeReceiver connectionReceiver;
    private RelativeLayout webViewContainer;
    /**
     * Created once in setupViews and then reused; because the instance is retained, it outlives
     * rebuilt views and is moved into each new container, keeping its page and history.
     */
    private WebView webView;
    private ImageView backButton;
    private ImageView forwardButton;
    private TextView titleView;
    private ProgressBar loadingSpinner;
    private ProgressBar progressBar;
    /**
     * Last non-empty title from the page or the bridge; it is put back into the title view when
     * views are rebuilt and is kept in saved state.
     */
    private String currentTitle;
    /**
     * True when the url has not been loaded, either because the device was offline when the
     * WebView was created or because a main-frame load failed; the next connectivity change
     * reloads and clears it.
     */
    private boolean pendingLoad;
    private StyleConfig theme;
    /**
     * Last load progress from 0 to 100; on rebuilt views, 100 hides the progress bar.
     */
    private int progress;
    /**
     * Chooses between the animated and the plain dialog style.
     */
    private boolean animated;
    private String url;
    /**
     * Window height in pixels given to setLayout; it comes from the "contentViewHeight" argument
     * or from setContentHeight and is not written to saved state.
     */
    private int contentViewHeight;

    /**
     * Needs an existing dialog, so it runs from onResume and setContentHeight; the window fills
     * the width and sits at the bottom.
     */
    private void applyWindowLayout() {
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, contentViewHeight);
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * Both buttons share the theme's enabled and disabled colours; this runs after every progress
     * change and once after setup, so the buttons follow the history.
     */
    private void updateNavButtons() {
        backButton.setEnabled(webView.canGoBack());
        ImageViewCompat.setImageTintList(backButton, ColorStateList.valueOf(webView.canGoBack() ? theme.webViewNextButtonEnabledColor : theme.webViewNextButtonDisabledColor));
        forwardButton.setEnabled(webView.canGoForward());
        ImageViewCompat.setImageTintList(forwardButton, ColorStateList.valueOf(webView.canGoForward() ? theme.webViewNextButtonEnabledColor : theme.webViewNextButtonDisabledColor));
    }

    private void registerConnectionReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getActivity().registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getActivity().registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
        // The listener is set on each new receiver so that its broadcasts reach
        // onConnectionChanged.
        connectionReceiver.setListener(this);
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * swallowed so onPause can call this without checking.
     */
    private void unregisterConnectionReceiver() {
        try {
            getActivity().unregisterReceiver(connectionReceiver);
        } catch (IllegalArgumentException ignored) {
            //do nothing
        }
    }

    /**
     * Runs each time a dialog layout is inflated; the found views are stored in fields so the
     * callbacks update whichever layout is current. theme must already be set by showDialog.
     */
    private void setupViews(View view) {
        final View root = view.findViewById(IdResources.root);
        Toolbar header = view.findViewById(IdResources.header_toolbar);
        ImageView closeIcon = view.findViewById(IdResources.close_image_view);
        View close = view.findViewById(IdResources.close_view);
        backButton = view.findViewById(IdResources.back);
        forwardButton = view.findViewById(IdResources.forward);
        titleView = view.findViewById(IdResources.title_text_view);
        loadingSpinner = view.findViewById(IdResources.progress_spinner);
        progressBar = view.findViewById(IdResources.progress_bar);
        webViewContainer = view.findViewById(IdResources.webView_container);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                }
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        // If the theme's resource id does not resolve, the bundled icon is used instead; the back
        // and close icons work the same way.
        try {
            forwardButton.setImageResource(theme.forwardIconRes);
        } catch (Resources.NotFoundException e) {
            forwardButton.setImageResource(R.drawable.rc_forward);
        }

        try {
            backButton.setImageResource(theme.backIconRes);
        } catch (Resources.NotFoundException e) {
            backButton.setImageResource(R.drawable.rc_back);
        }

        root.setBackgroundColor(theme.webViewBodyBackgroundColor);
        header.setBackgroundColor(theme.webViewHeaderBackgroundColor);
        // The typeface is replaced only when the theme supplies one that differs from the current
        // one.
        if(theme.webViewTitleFont != null && titleView.getTypeface() != theme.webViewTitleFont){
            titleView.setTypeface(theme.webViewTitleFont);
        }
        // The theme size is taken as raw pixels, not scaled units.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.webViewTitleTextSize);
        titleView.setTextColor(theme.webViewTitleTextColor);
        titleView.setText(currentTitle);
        loadingSpinner.getIndeterminateDrawable().setColorFilter(theme.webViewProgressBarColor, PorterDuff.Mode.SRC_IN);
        // The spinner shows only while offline; the first progress callback hides it.
        loadingSpinner.setVisibility(ScreenUtils.isConnected(getActivity()) ? View.GONE : View.VISIBLE);
        // The cast requires a LayerDrawable with at least three layers, and only the layer at
        // index 2 is tinted.
        LayerDrawable progressDrawable = (LayerDrawable) progressBar.getProgressDrawable();
        progressDrawable.getDrawable(2).setColorFilter(theme.webViewProgressBarColor, PorterDuff.Mode.SRC_IN);
        // Restores the saved progress, so 40 shows the bar at 40 and 100 hides it.
        progressBar.setVisibility(progress != 100 ? View.VISIBLE : View.GONE);
        progressBar.setProgress(progress);

        try {
            closeIcon.setImageResource(theme.closeWebViewIconRes);
        } catch (Resources.NotFoundException e) {
            closeIcon.setImageResource(R.drawable.rc_close_web_view);
        }
        ImageViewCompat.setImageTintList(closeIcon, ColorStateList.valueOf(theme.webViewCloseButtonIconColor));

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onDestroyView tells dismissListener.
                dismiss();
            }
        });

        // A retained WebView is reused here, so rebuilding the views does not reload the page.
        if (webView == null) {
            webView = new WebView(getActivity()) {
                // Claiming to be a text editor and always passing focused as true keeps the view
                // focused, so key input reaches fields on the page.
                @Override
                public boolean onCheckIsTextEditor() {
                    return true;
                }

                @Override
                protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
                    super.onFocusChanged(true, direction, previouslyFocusedRect);
                }
            };

            webView.setFocusable(true);
            webView.setFocusableInTouchMode(true);
            webView.requestFocus(View.FOCUS_DOWN);
            // When offline, nothing loads now and onConnectionChanged loads the url later.
            if (ScreenUtils.isConnected(getActivity())) {
                webView.loadUrl(url);
            } else {
                pendingLoad = true;
            }
        }
        // These settings, the bridge and the clients are applied on every call, including to a
        // reused WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // Page scripts reach JsBridge's close and setTitle through a global object with this name,
        // which works only because JavaScript is enabled above.
        webView.addJavascriptInterface(new JsBridge(), "EMWebviewMessageHandler");
        // The background is fully transparent, so the root's theme colour shows while the page
        // draws.
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any failure reported here marks the load as pending, so the next connectivity
                // change retries the url.
                SdkLog.debugTagged("Error", description + " errorCode: " + errorCode + " failingUrl: " + failingUrl);
                pendingLoad = true;
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The newer overload forwards the page's own failure to the older one, so both API
                // levels log and retry the same way; a failed image or other subresource marks nothing.
                if (request.isForMainFrame()) {
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Stored so that rebuilt views and saved state can restore the value.
                progress = newProgress;
                // A progress callback means loading has started, so the offline spinner is hidden.
                loadingSpinner.setVisibility(View.GONE);
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(newProgress != 100 ? View.VISIBLE : View.GONE);

                updateNavButtons();
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                // Empty titles are ignored, so the last known title stays.
                if (!TextUtils.isEmpty(title)) {
                    currentTitle = title;
                    titleView.setText(title);
                }
            }
        });
        // addView throws if the WebView still has a parent; onDetach removes it from the previous
        // container first.
        webViewContainer.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        updateNavButtons();
    }

    private void readArguments(Bundle savedInstanceState) {
        // The arguments supply the url and the height. Saved state then overrides the url, title,
        // animation flag and progress, but not the height.
        if (getArguments() != null) {
            url = getArguments().getString("url");
            contentViewHeight = getArguments().getInt("contentViewHeight");
        }

        if (savedInstanceState == null) {
            return;
        }

        currentTitle = savedInstanceState.getString("currentTitle");
        url = savedInstanceState.getString("url");
        animated = savedInstanceState.getBoolean("isAnimated");
        progress = savedInstanceState.getInt("progress");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retaining the instance keeps the fields, including webView and theme, across
        // configuration changes; theme is not written to saved state.
        setRetainInstance(true);
        // The window resizes for the soft keyboard, so focused page fields stay visible.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // When the fragment is shown as a dialog, its content comes from onCreateDialog, and
        // inflating here serves only embedded use.
        if (getShowsDialog()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        View view = inflater.inflate(R.layout.rc_web_view_dialog_fragment, null, false);
        setupViews(view);
        return view;
    }

    void showDialog(StyleConfig theme, FragmentManager fm, boolean isAnimated, String webViewHeight, String url, DismissListener dismissListener) {
        this.dismissListener = dismissListener;
        this.theme = theme;
        this.animated = isAnimated;

        // The style must be set before show, because the dialog is created afterwards using these
        // values.
        setStyle(STYLE_NO_TITLE,
                animated ? R.style.RcWebViewDialogWithAnimationTheme : R.style.RcWebViewDialogWithoutAnimationTheme);
        // webViewHeight must not be null. Only the exact string "full" passes false here.
        setCancelable(!webViewHeight.equals("full"));
        show(fm, "rc_web_view_dialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        readArguments(savedInstanceState);
    }

    @Override
    public void onConnectionChanged() {
        // Each pending flag allows one reload; broadcasts that arrive when nothing is pending do
        // nothing.
        if (pendingLoad) {
            webView.loadUrl(url);
            pendingLoad = false;
        }
    }

    /**
     * The new height is applied to the window right away, not only on the next onResume.
     */
    void setContentHeight(int contentHeight) {
        contentViewHeight = contentHeight;
        // The dialog must already exist, because this calls getDialog().
        applyWindowLayout();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones readArguments reads back.
        outState.putString("currentTitle", currentTitle);
        outState.putString("url", url);
        outState.putBoolean("isAnimated", animated);
        outState.putInt("progress", progress);
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps the dialog's own dismissal during teardown from
        // reaching the fragment's dismiss handling, so a retained fragment is not removed.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        // This runs on every view destruction, whatever closed the dialog.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Detaching the WebView frees it to be added to the next container in setupViews.
        if (webView.getParent() instanceof ViewGroup) {
            webViewContainer.removeView(webView);
        }
    }

    @Override
    public void onPause() {
        // With no activity there is nothing to unregister from.
        if (getActivity() != null) {
            unregisterConnectionReceiver();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The window layout is applied again on each resume, for example for rebuilt dialogs.
        applyWindowLayout();
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only ACTION_UP is handled, so one press acts once. Back steps through page
                // history first and otherwise dismisses, consuming the key so it is not cancelled too.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    } else {
                        dismiss();
                        return true;
                    }
                }
                return false;
            }
        });

        // Cancelling, such as by touching outside when the dialog is cancelable, also tells the
        // listener.
        getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });

        // A new receiver is created each time and unregistered in onPause.
        if (getActivity() != null) {
            // The receiver is created and registered only while an activity is attached.
            connectionReceiver = new ConnectionChangeReceiver();
            registerConnectionReceiver();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog from super is discarded, and the builder below makes the one that is
        // returned.
        super.onCreateDialog(savedInstanceState);

        // The arguments and saved state are read again so that url, height and animation are set
        // before setupViews and the builder use them.
        readArguments(savedInstanceState);

        // The style follows the animation flag, which saved state may have restored.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                animated ? R.style.RcWebViewDialogWithAnimationTheme : R.style.RcWebViewDialogWithoutAnimationTheme);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.rc_web_view_dialog_fragment, null);
        setupViews(layout);
        builder.setView(layout);

        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Uses the same bottom, full-width layout as applyWindowLayout, set on the new dialog
        // before it is returned.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, contentViewHeight);
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        return dialog;
    }

    /**
     * Implemented by callers that need to know when the dialog has closed.
     */
    interface DismissListener {
        void onDismiss();
    }

    /**
     * Page scripts call these methods on a background thread, so all view work is posted to the UI
     * thread.
     */
    private class JsBridge {
        @JavascriptInterface
        public void close() {
            // Runs on a WebView background thread; onDestroyView tells dismissListener.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    dismiss();
                }
            });
        }

        @JavascriptInterface
        public void setTitle(String title) {
            // Empty or unchanged titles are dropped before anything is posted.
            if (!TextUtils.isEmpty(title) && !title.equals(currentTitle)) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        currentTitle = title;
                        titleView.setText(title);
                    }
                });
            }
        }
    }
}
