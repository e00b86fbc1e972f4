/*
 * Activity that hosts the thread list screen. It reads credentials and options from intent extras
 * and keeps a MitanixController in a retained fragment, configuring it when the extras allow. It
 * then adds a ThreadsFragment built by that controller. The fragment's style is loaded and
 * published before the toolbar is styled from optional app resources found by name. A static
 * counter tracks how many instances are currently created and not yet destroyed.
 */
package com.mitanix.dimelosdk.main;

import android.content.res.Configuration;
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

import app.resources.IdResources;
import com.obbera.dsi.orangemobile.R;
import app.utils.DataFragment;
import app.utils.SdkLog;
import com.mitanix.dimelosdk.utilities.JwtCodec;

import java.util.concurrent.atomic.AtomicInteger;

public class ThreadsListActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private MitanixController chatController;
    private Toolbar toolbar;
    private ThreadsFragment threadsFragment;
    /**
     * Incremented in onCreate and decremented in onDestroy, so a value of 2 means two instances
     * are alive at once, for example during recreation.
     */
    public static final AtomicInteger openCount = new AtomicInteger(0);

    /**
     * Each optional resource is looked up by name, and an id of 0 means the app does not define
     * it.
     */
    private void applyToolbarStyle(Toolbar toolbar) {
        int backgroundColorId = getResources().getIdentifier("mitanix_toolbar_background_color", "color", getPackageName());
        int backgroundDrawableTintColorId = getResources().getIdentifier("mitanix_toolbar_background_drawable_tint", "color", getPackageName());
        int backgroundDrawableId = getResources().getIdentifier("mitanix_toolbar_background_drawable", "drawable", getPackageName());

        // The background drawable goes into the toolbar's background ImageView, tinted only if the
        // tint color also exists. It is applied only when an action bar is set.
        if (backgroundDrawableId != 0 && getSupportActionBar() != null) {

            Drawable backgroundDrawable = ContextCompat.getDrawable(ThreadsListActivity.this, backgroundDrawableId);
            if (backgroundDrawableTintColorId != 0) {
                backgroundDrawable = DrawableCompat.wrap(backgroundDrawable);
                DrawableCompat.setTint(backgroundDrawable, ContextCompat.getColor(ThreadsListActivity.this, backgroundDrawableTintColorId));
            }
            ((ImageView) toolbar.findViewById(IdResources.myToolbarBackground)).setImageDrawable(backgroundDrawable);
        }

        if (backgroundColorId != 0) {
            toolbar.setBackgroundColor(ContextCompat.getColor(ThreadsListActivity.this, backgroundColorId));
        }

        // If the app defines neither a color nor a drawable, the theme's colorPrimary is used, and
        // if that does not resolve, blue_500 is used.
        if (backgroundColorId == 0 && backgroundDrawableId == 0) {
            TypedValue typedValue = new TypedValue();
            if (getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true)) {
                toolbar.setBackgroundColor(typedValue.data);
            } else {
                toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.blue_500));
            }
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Routes the custom back view through onBackPressed so that an open chat fragment can
            // consume the press.
            findViewById(IdResources.back_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThreadsListActivity.this.onBackPressed();
                }
            });

            int navigationIconId = getResources().getIdentifier("mitanix_navigation_icon", "drawable", getPackageName());
            if (navigationIconId != 0) {
                toolbar.setNavigationIcon(navigationIconId);
            }
        }

        int displayTitleBoolId = getResources().getIdentifier("mitanix_toolbar_display_title", "bool", getPackageName());
        // The title is hidden only when the bool resource exists and is false. This method runs
        // only after setSupportActionBar, so the action bar exists here.
        if (displayTitleBoolId != 0 && !getResources().getBoolean(displayTitleBoolId)) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(true);

            int titleId = getResources().getIdentifier("rc_threads_title", "string", getPackageName());
            if (titleId != 0) {
                getSupportActionBar().setTitle(getString(titleId));
                if (threadsFragment.getStyle() != null && threadsFragment.getStyle().navigationBarTitleFont != null) {
                    // The title view is taken to be the toolbar's child at index 1.
                    TextView toolbarTitle = (TextView) toolbar.getChildAt(1);
                    toolbarTitle.setTypeface(threadsFragment.getStyle().navigationBarTitleFont);
                }
            }
        }
    }

    private void readIntentConfig() {
        if (getIntent().getStringExtra("mitanix_jwt") != null) {
            // An expired JWT is only logged; processing continues.
            if (!JwtCodec.isIssuedNow(getIntent().getStringExtra("mitanix_jwt"))) {
                SdkLog.debugTagged("Error", "Expired signature");
            }
        }
        // When the JWT check fails and the API secret extra is present but empty, the activity
        // leaves: up to its declared parent if there is one, otherwise by a back press.
        if (!JwtCodec.isIssuedNow(getIntent().getStringExtra("mitanix_jwt"))) {
            if (getIntent().getStringExtra("mitanix_api_secret") != null) {
                if (getIntent().getStringExtra("mitanix_api_secret").isEmpty()) {
                    if (NavUtils.getParentActivityIntent(this) == null) this.onBackPressed();
                    else {
                        NavUtils.navigateUpFromSameTask(this);
                    }
                }
            }
        }

        // The controller is kept in a retained fragment so it survives recreation. It is fetched
        // from MitanixController only when the fragment holds nothing.
        FragmentManager fragmentManager = getSupportFragmentManager();
        DataFragment retainedFragment = (DataFragment) fragmentManager.findFragmentByTag("mitanix_chat_activity_retained_fragment");

        if (retainedFragment == null) {
            retainedFragment = new DataFragment();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(retainedFragment, "mitanix_chat_activity_retained_fragment");
            transaction.commit();
        }
        if (retainedFragment.getData() == null) {
            // The controller is stored on the fragment object right away, even though the
            // transaction above is committed asynchronously.
            retainedFragment.setData(MitanixController.getInstanceFor(this));
        }
        chatController = (MitanixController) retainedFragment.getData();

        // configureAll runs only when both extras are present and either a JWT is given or the
        // secret is non-empty. For example, a null JWT with an empty secret skips it, and the
        // controller keeps its earlier settings. The thread UUID is passed as null when its extra
        // is absent.
        if (getIntent().hasExtra("mitanix_jwt") && getIntent().hasExtra("mitanix_api_secret") && (getIntent().getStringExtra("mitanix_jwt") != null || !getIntent().getStringExtra("mitanix_api_secret").isEmpty())) {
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
                    getIntent().hasExtra("rc_threadUuid") ? getIntent().getStringExtra("rc_threadUuid") : null,
                    getIntent().getBooleanExtra("rc_threadEnabled", false)
            );
        }
    }

    /**
     * Defaults are loaded before the style is published to MitanixController and its callback runs. Needs
     * toolbar and threadsFragment to be set first.
     */
    private void applyTheme() {
        ThemeFragment.StyleConfig style = threadsFragment.getStyle();
        style.loadDefaults(getApplicationContext(), getResources());
        // Defaults are loaded before publishing, so the listener receives a complete style; the
        // toolbar title color and the style callback follow.
        MitanixController.getInstance().notifyStyleListener(style);
        toolbar.setTitleTextColor(style.navigationBarTitleColor);
        style.runCallback();
    }

    private void incrementOpenCount() {
        openCount.incrementAndGet();
    }

    private void decrementOpenCount() {
        openCount.decrementAndGet();
    }

    @Override
    public void onBackPressed() {
        // A visible chat fragment gets the back press first, and if it consumes it the activity
        // stays. It is fetched by tag, so it must be added under "mitanix_activity_chat_fragment".
        if (getSupportFragmentManager().findFragmentById(IdResources.thread_container) instanceof ChatFragment) {
            ChatFragment fragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");

            if (fragment.handleBackPress()) {
                // After the chat fragment handles the press with its footer hidden, the up arrow
                // is shown again.
                if (fragment.isFooterHidden()) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (threadsFragment != null) {
            // Passes only the new orientation so the fragment can resize its chat view; before
            // onCreate has set the fragment nothing happens.
            threadsFragment.updateChatViewHeight(newConfig.orientation);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        incrementOpenCount();
        setContentView(R.layout.rc_threads_activity);
        // Must run before the fragment lookup, because creating the fragment uses chatController.
        readIntentConfig();
        // After recreation the fragment manager has already restored the fragment under this tag,
        // so it is not built again.
        threadsFragment = (ThreadsFragment) getSupportFragmentManager().findFragmentByTag("mitanix_activity_thread_fragment");

        if (threadsFragment == null) {
            threadsFragment = chatController.createThreadScreen();
            threadsFragment.setChatToolbarVisible(false);
            Bundle bundle = new Bundle();
            if (getIntent().getExtras() != null && getIntent().hasExtra("threadUuidFromNotif")) {
                bundle.putString("threadUuidFromNotif", getIntent().getStringExtra("threadUuidFromNotif"));
                // The notification's thread UUID is given to the fragment both as an argument and
                // through the setter.
                threadsFragment.setCurrentThreadUuid(getIntent().getStringExtra("threadUuidFromNotif"));
            }
            bundle.putBoolean("fromThreadActivity", true);
            threadsFragment.setArguments(bundle);

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(IdResources.thread_container, threadsFragment, "mitanix_activity_thread_fragment");
            transaction.commit();
        }

        // Must be assigned before applyTheme, which sets its title color.
        toolbar = findViewById(IdResources.toolbar);

        applyTheme();

        // The toolbar is hidden only when "addActionBar" is explicitly false; then no action bar
        // is set and applyToolbarStyle is skipped.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("addActionBar") && !getIntent().getExtras().getBoolean("addActionBar")) {
            toolbar.setVisibility(View.GONE);
        } else {
            setSupportActionBar(toolbar);
            applyToolbarStyle(toolbar);
        }
    }

    @Override
    protected void onDestroy() {
        decrementOpenCount();
        threadsFragment = null;
        super.onDestroy();
    }
}
