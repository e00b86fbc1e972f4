/*
 * Hosts the chat screen as a full-screen activity with its own toolbar. onCreate counts the
 * instance and fetches or creates a retained DataFragment that holds the shared MitanixController
 * across recreation. It may configure that controller from intent extras, then adds the
 * ChatFragment once under a fixed tag. Next it applies the fragment's style and sets up the
 * toolbar. Toolbar setup reads the fragment's style, so chatFragment must be assigned first.
 * onDestroy undoes the count and drops the fragment reference.
 */
package com.mitanix.dimelosdk.main;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obbera.dsi.orangemobile.R;
import app.utils.DataFragment;
import app.utils.SdkLog;

import com.mitanix.dimelosdk.utilities.JwtCodec;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Use this class to show a full-screen chat view.
 */
public class ChatActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Use this integer to know if other ChatActivities are hosted on your phone
     */
    public static final AtomicInteger activeCount = new AtomicInteger(0);
    private ChatFragment chatFragment;
    MitanixController chatController;
    private Toolbar toolbar;

    /**
     * @param toolbar Link used to configure the toolbar.
     */
    private void configureToolbar(final Toolbar toolbar) {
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
        if (backgroundColorId != 0) {
            toolbar.setBackgroundColor(ContextCompat.getColor(this, backgroundColorId));
        }
        // With no background color or drawable resource, colorPrimary from the theme is used, and
        // the bundled blue_500 color when that attribute does not resolve.
        if (backgroundColorId == 0 && backgroundDrawableId == 0) {
            TypedValue value = new TypedValue();
            toolbar.setBackgroundColor(getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : ContextCompat.getColor(this, R.color.blue_500));
        }


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Up goes to the parent activity declared in the manifest when there is one. With no
            // parent it behaves like back, which gives the chat fragment the first chance to
            // handle it.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { if (NavUtils.getParentActivityIntent(ChatActivity.this) == null) { onBackPressed(); } else { NavUtils.navigateUpFromSameTask(ChatActivity.this); } }
            });


            int navigationIconId = getResources().getIdentifier("mitanix_navigation_icon", "drawable", getPackageName());
            if (navigationIconId != 0) {
                toolbar.setNavigationIcon(navigationIconId);
            }
        }

        // The title is hidden only when this bool resource exists and is false.
        int displayTitleBoolId = getResources().getIdentifier("mitanix_toolbar_display_title", "bool", getPackageName());
        //If it is "false" hide the name of the toolbar
        if (displayTitleBoolId != 0 && !getResources().getBoolean(displayTitleBoolId)) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            int titleId = getResources().getIdentifier("mitanix_toolbar_title", "string", getPackageName());
            if (titleId != 0) {

                getSupportActionBar().setTitle(getString(titleId));
                // The title font comes from the chat fragment's style, not from the intent. It is
                // set on toolbar child 1, which must be the title TextView.
                if (chatFragment.getStyle() != null && chatFragment.getStyle().navigationBarTitleFont != null) {
                    ((TextView) toolbar.getChildAt(1)).setTypeface(chatFragment.getStyle().navigationBarTitleFont);
                }
            }

        }

    }

    private void initRetainedFragment() {
        // When a JWT extra is present and isIssuedNow rejects it, the result is only logged and
        // processing continues.
        if (getIntent().getStringExtra("mitanix_jwt") != null && !JwtCodec.isIssuedNow(getIntent().getStringExtra("mitanix_jwt"))) {
            SdkLog.debugTagged("Error", "Expired signature");
        }

        // Leaves the screen when the JWT check fails and an empty API secret was passed. Both
        // paths finish this activity, which onCreate detects with isFinishing. chatFragment is
        // still null here, so onBackPressed goes straight to the default behaviour.
        if (!JwtCodec.isIssuedNow(getIntent().getStringExtra("mitanix_jwt")) && getIntent().getStringExtra("mitanix_api_secret") != null && getIntent().getStringExtra("mitanix_api_secret").isEmpty()) {
            if (NavUtils.getParentActivityIntent(this) == null) {
                onBackPressed();
            } else {
                NavUtils.navigateUpFromSameTask(this);
            }
        }

        FragmentManager fm = getSupportFragmentManager();

        // After recreation the retained fragment is found by tag. A new one is committed
        // asynchronously, but its data is set on the instance right away, so the controller is
        // available within this same call.
        DataFragment retainedFragment = (DataFragment) fm.findFragmentByTag("mitanix_chat_activity_retained_fragment");
        if (retainedFragment == null) {
            retainedFragment = new DataFragment();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(retainedFragment, "mitanix_chat_activity_retained_fragment");
            transaction.commit();
        }

        if (retainedFragment.getData() == null) {
            retainedFragment.setData(MitanixController.getInstanceFor(this));
        }
        chatController = (MitanixController) retainedFragment.getData();

        // Reconfigures the controller only when both extras are present and either a JWT or a
        // non-empty secret was given. No thread uuid is passed, and threads are disabled.
        if (getIntent().hasExtra("mitanix_jwt") && getIntent().hasExtra("mitanix_api_secret")) {
            if (getIntent().getStringExtra("mitanix_jwt") != null || !getIntent().getStringExtra("mitanix_api_secret").isEmpty()) {
                chatController.configureAll(getIntent().getStringExtra("mitanix_device_token"),
                        getIntent().getStringExtra("mitanix_api_key"),
                        getIntent().getBooleanExtra("mitanix_debug", false),
                        getIntent().getStringExtra("mitanix_api_secret"),
                        getIntent().getStringExtra("mitanix_domain_name"),
                        getIntent().getStringExtra("mitanix_host_name"),
                        getIntent().getStringExtra("mitanix_messageContext_info"),
                        getIntent().getStringExtra("mitanix_authentication_info"),
                        getIntent().getStringExtra("mitanix_user_identifier"),
                        getIntent().getStringExtra("mitanix_user_name"),
                        getIntent().getStringExtra("mitanix_jwt"),
                        null,
                        false);
            }
        }
    }

    /**
     * The style's defaults are loaded before the listener sees it, and the title color comes from
     * the loaded style. This must run after chatFragment and toolbar are assigned.
     */
    private void applyConfig() {
        ThemeFragment.StyleConfig themeConfig = chatFragment.getStyle();
        themeConfig.loadDefaults(getApplicationContext(), getResources());
        MitanixController.getInstance().notifyStyleListener(themeConfig);
        toolbar.setTitleTextColor(themeConfig.navigationBarTitleColor);
        themeConfig.runCallback();
    }

    private void incrementActiveCount() {
        activeCount.incrementAndGet();
    }

    private void decrementActiveCount() {
        activeCount.decrementAndGet();
    }

    @Override
    public void onBackPressed() {
        // The fragment handles back first; when handleBackPress returns true the activity stays
        // open.
        if (chatFragment != null && chatFragment.handleBackPress()) return;
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The count goes up before any early return. onDestroy still runs for a finishing
        // activity, so the count stays balanced.
        incrementActiveCount();
        setContentView(R.layout.mitanix_full_screen_chat);
        initRetainedFragment();
        // Stops setup when initRetainedFragment has already sent the user back.
        if (isFinishing()) return;

        FragmentManager fm = getSupportFragmentManager();

        // After a configuration change the fragment manager restores the ChatFragment. A new one
        // is created only when the tag lookup fails, which keeps two chat screens out of the
        // container.
        chatFragment = (ChatFragment) fm.findFragmentByTag("mitanix_activity_chat_fragment");

        if (chatFragment == null) {

            chatFragment = chatController.createChatScreen();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.chat_container, chatFragment, "mitanix_activity_chat_fragment");
            transaction.commit();
        }

        toolbar = findViewById(R.id.toolbar);
        applyConfig();

        // Passing addActionBar=false hides the toolbar and skips setSupportActionBar. It also
        // skips configureToolbar, which relies on the support action bar. A missing extra keeps
        // the toolbar.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("addActionBar") && !getIntent().getExtras().getBoolean("addActionBar")) {
            toolbar.setVisibility(View.GONE);
        } else {
            setSupportActionBar(toolbar);
            configureToolbar(toolbar);
        }
    }

    @Override
    protected void onDestroy() {
        decrementActiveCount();
        // Clears the fragment reference, so onBackPressed then falls through to the default
        // behaviour.
        chatFragment = null;
        super.onDestroy();
    }
}
