/*
 * Runs a single shared controller for a chat messaging SDK: it holds the connection settings and
 * user identity, reacts to incoming push payloads, and builds the system notification that opens
 * the chat screens. The host calls initialize first, which builds the MessagingApi and ChatManager
 * in SdkComponents, and then configure or configureAll. Every identity or connection setter
 * notifies the message store, sets configDirty, and posts a delayed performUpdate that registers
 * with the API. Push data goes through handleNotification or handleBundle into
 * processNotification, which checks the version and the user, updates the stores, and decides
 * whether DefaultNotifier shows a notification.
 */
package com.mitanix.dimelosdk.main;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import com.obbera.dsi.orangemobile.R;
import app.resources.StringResources;
import app.chat.pages.Message;
import com.mitanix.dimelosdk.main.ResultCallback;
import app.utils.SdkLog;
import app.feature.FeatureChecker;

import com.mitanix.dimelosdk.utilities.DelayedAction;
import com.mitanix.dimelosdk.utilities.JsonUtils;
import com.mitanix.dimelosdk.utilities.JwtCodec;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MitanixController {

    /**
     * Static gate read by DefaultNotifier.display: the inline "Respond" action is only added while
     * this is true, on Android N or later, and when isShowNotifications is set.
     */
    public static boolean debugMode = true;

    public interface ValueListener {
        void onValueChanged(int value);
    }

    /**
     * Holds the API client, the chat backend and the host package's name and version, filled once
     * in setup; the same instance is handed to ChatManager and MessagingApi.attach, so both share
     * these references.
     */
    static class SdkComponents {

        public MessagingApi api;

        public ChatManager backend;

        public String packageName;
        public String packageVersion;

        private SdkComponents() {
        }
    }

    /**
     * Built in setup, so every method that reaches components.api or components.backend assumes
     * initialize has already run.
     */
    SdkComponents components;

    /**
     * When false, processNotification still parses and stores a push but returns true before any
     * display or unread-badge handling.
     */
    boolean notificationsEnabled = true;

    /**
     * Set by each identity or connection setter and by setup; performUpdate only registers while
     * it is set and clears it just before registering.
     */
    private boolean configDirty;

    private MitanixController.SdkDelegate delegate;

    private ValueListener readListener = null;

    private String domainName;

    private String hostName;

    private String apiKey;
    /**
     * Raw bytes of the hex secret given to setApiSecret; getApiSecret turns them back into hex,
     * and getJwt signs tokens with them.
     */
    private byte[] apiSecretBytes;

    private String pushToken;

    /**
     * Cached copy of the persisted installation UUID, filled by getInstallationId during setup and
     * read through getInstallationIdValue.
     */
    private String installationId;
    // User profile

    private String userId;

    private String userName;
    private JSONObject authenticationInfo;
    private String sessionId;
    private String jwt;

    /**
     * Tracks whether ConnectionChangeReceiver was last switched on, so enableReceiver and
     * disableReceiver only call the package manager when the state actually changes.
     */
    private boolean receiverEnabled;

    /**
     * Created anew by each createCallbacks call; its runnable calls schedule on the same
     * dispatcher, so once enabled it keeps re-arming itself until disable is called.
     */
    private DelayedAction dispatcher;

    private JSONObject messageContextInfo;
    /**
     * Static, so attachExtras can read these from a static context; processNotification stores the
     * thread UUID of the last push here when threads are enabled.
     */
    private static String notifThreadUuid;
    private static String notifUserName;
    private static String notifAvatarUrl;
    private static int notifUnreadCount;

    private boolean connected;
    private boolean debug;

    /**
     * Static and shared by every instance and by DefaultNotifier, whose activityClass picks its
     * default screen from this value when the notifier is constructed.
     */
    private static Boolean threadsEnabled = false;
    private static String pushService = "fcm";

    /**
     * Screens register and unregister themselves through addChatScreen, removeChatScreen,
     * addThreadScreen and removeThreadScreen; processNotification counts the visible ones to
     * decide whether to show a notification.
     */
    private ArrayList<ChatFragment> chatScreens;
    private ArrayList<ThreadsFragment> threadScreens;
    private String threadUuid;
    /**
     * Only assigned by initialize; getInstance throws until then, while getInstanceFor and
     * handleBundle create it on demand.
     */
    private static MitanixController instance;

    /**
     * Accepts lowercase letters and digits, with hyphens allowed only inside: "ab-1" matches,
     * while "-ab", "ab-" and "Ab" do not.
     */
    private final Pattern nameRegex = Pattern.compile("\\A[a-z\\d]([a-z\\d\\-]*[a-z\\d])?\\z");
    /**
     * Accepts dot-separated labels of letters, digits and inner hyphens: "a.b-c" matches, while
     * "a..b", "a.-b" and a trailing dot do not.
     */
    private final Pattern hostRegex = Pattern.compile("^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$");
    private int requestCount;
    private boolean showNotifications = true;

    private MitanixController() {
    }

    public interface Notifier {

        void display(Context context, String message);

    }

    public interface StyleListener {

        void onStyle(ThemeFragment.StyleConfig styleConfig);

    }

    public interface ThreadClickListener {

        void onThreadClicked(int position, boolean animate);

    }

    /**
     * Host callbacks with empty default bodies; subclasses override only what they need.
     */
    public abstract static class SdkDelegate {
        /**
         * Uses reflection: getMethod finds the most specific public override, so the declaring
         * class is SdkDelegate only when no subclass replaced the filter. processNotification uses
         * this to choose between the delegate's answer and its own screen-visibility rule.
         */
        private boolean hasOverriddenFilter() {
            boolean overridden = false;
            try {
                overridden = !getClass().getMethod("mitanixShouldDisplayNotificationWithText", MitanixController.class, String.class)
                        .getDeclaringClass().equals(SdkDelegate.class);
            } catch (NoSuchMethodException ignored) {
            }
            return overridden;
        }

        public void onSetup(MitanixController mitanix) {
            // Default implementation, intentionally empty.
        }

        public void onReady() {
            // Default implementation, intentionally empty.
        }

        public void onSessionChanged(MitanixController controller) {
            // Default implementation, intentionally empty.
        }

        public void onStopped() {
            // Default implementation, intentionally empty.
        }

        public void onUpdated(MitanixController controller) {
            // Default implementation, intentionally empty.
        }

        public void onConfigured(MitanixController controller) {
            // Default implementation, intentionally empty.
        }

        public void onChatOpened(ChatFragment chatFragment) {
            // Default implementation, intentionally empty.
        }

        public void onChatCreated(MitanixController controller) {
            // Default implementation, intentionally empty.
        }

        public void onMessageSending() {
            // Default implementation, intentionally empty.
        }

        public void onRequestStarted(MitanixController controller) {
            // Default implementation, intentionally empty.
        }

        public void onRequestFinished(MitanixController controller) {
            // Default implementation, intentionally empty.
        }

        /**
         * Only consulted when a subclass overrides it; its return value then fully decides whether
         * a push notification is displayed.
         */
        public boolean mitanixShouldDisplayNotificationWithText(MitanixController controller, String text) {
            return true;
        }

        @Deprecated
        public void onMessageReceived(MessagingApi.ApiError error) {
            // Default implementation, intentionally empty.
        }
    }

    static void ensureInitialized() {
        // Glide sets itself up on its first use.
    }

    /**
     * Throws instead of creating the instance, so code that may run before setup, such as push
     * handling, goes through handleBundle or getInstanceFor.
     */
    public static MitanixController getInstance() {
        if (instance == null) {
            throw new IllegalStateException("\"Mitanix.getInstance()\" cannot be called before \"Mitanix.setup()\" (Mitanix must be initialized)");
        }
        return instance;
    }

    /**
     * Returns the thread UUID taken from the most recent push while threads were enabled, or null
     * if none has been stored.
     */
    public static String getThreadUuidFromNotif() {
        return notifThreadUuid;
    }

    public static boolean isSetUp() {
        return instance != null;
    }

    private void initComponents() {
        components.api.attach(this, components);
    }

    /**
     * Created lazily on the main looper, so delayed updates always run on the UI thread, whatever
     * thread called the setter.
     */
    private static Handler mainHandler;

    /**
     * Each setter posts its own run after 500 ms; when several setters fire in a row, the first
     * run that finds configDirty set registers, and the later runs find it cleared and return
     * without doing anything.
     */
    private void scheduleUpdate() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                performUpdate(null);
            }
        }, 500);
    }

    /**
     * Counts only the registered chat screens whose view is currently active; screens that are
     * registered but hidden are not counted.
     */
    private int countOpenChats() {
        int count = 0;
        for (ChatFragment chatScreen : chatScreens) {
            if (chatScreen.isViewActive()) {
                count++;
            }
        }
        return count;
    }

    private int countOpenThreads() {
        int count = 0;
        for (ThreadsFragment threadScreen : threadScreens) {
            if (threadScreen.isViewActive()) {
                count++;
            }
        }
        return count;
    }

    /**
     * The completion argument is only used on the two early-exit paths; the delayed runs from
     * scheduleUpdate pass null.
     */
    private void performUpdate(ResultCallback<Void, Boolean, Error> completion) {
        // Only perform update if something changed
        if (!configDirty) {
            if (completion != null) {
                completion.apply(true, null);
            }
            return;
        }

        // getJwt builds a token from the secret when none is stored, so this fails only when
        // neither a JWT nor a secret is present; configDirty stays set, so the next call tries
        // again.
        if (getJwt() == null) {
            if (completion != null) {
                completion.apply(false, new Error());
            }
            return;
        }

        // Cleared before registering, so runs that are already queued skip the registration until
        // a setter marks the config dirty again.
        configDirty = false;
        requestCount += 1;

        components.api.register(null);
    }

    /**
     * Only logs keys that are blank or contain "." or "$"; the object is still stored and used
     * unchanged.
     */
    private void validateKeys(String objectName, JSONObject object) {
        if (object == null) {
            return;
        }
        Iterator<String> iter = object.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            // For example, the keys " ", "a.b" and "$x" are each logged, while "a_b" passes
            // silently.
            if (key.trim().isEmpty() || key.contains(".") || key.contains("$")) {
                SdkLog.debug("invalid " + objectName + " key: " + key);
            }
        }
    }

    /**
     * Returns true when the push belongs to this SDK and has been consumed (shown or not), and
     * false when it is foreign, the wrong version, meant for another user, or malformed, so the
     * host can handle it itself.
     */
    private boolean processNotification(Context context, Bundle bundle, Notifier notifier, Class<?> resultClass) {
        SdkLog.debug("Mitanix.consumeNotification entry point");

        String appData = bundle.getString("appdata");

        JSONObject appDataJsonObject;
        try {
            appDataJsonObject = new JSONObject(appData);
            // Any category other than "interactive", including a missing one, turns
            // showNotifications off, and with it the reply action in DefaultNotifier.
            setShowNotifications(bundle.getString("category", "").equals("interactive"));
            if (!bundle.containsKey("mitanix") && !appDataJsonObject.has("mitanix")) {
                return false;
            }
            // A "mitanix" value at the top level of the bundle wins over the one inside appdata.
            String version = bundle.containsKey("mitanix") ? bundle.getString("mitanix") : appDataJsonObject.getString("mitanix");
            if (version == null) {
                return false;
            }
            // A non-numeric version throws NumberFormatException, which the catch below turns into
            // a false return; "1" and "1.5" pass the check, while "2" fails it.
            Double versionDouble = Double.valueOf(version);
            if (versionDouble.compareTo(Double.valueOf("1.999999")) > 0) { // Incompatible version. Returning.
                return false;
            }
            // Since && binds tighter than ||, this mutes the push when its string "uid" differs
            // from a known userId, or, when there is no "uid", when its string "i" differs from
            // this installation's id.
            if (appDataJsonObject.has("uid") && appDataJsonObject.get("uid") instanceof String && getUserId() != null && !appDataJsonObject.get("uid").equals(getUserId()) ||
                    !appDataJsonObject.has("uid") && appDataJsonObject.has("i") && appDataJsonObject.get("i") instanceof String && !appDataJsonObject.get("i").equals(getInstallationIdValue())
            ) {
                SdkLog.debug("Mitanix notification muted because of a userId/installationId mismatch");
                return false;
            }

            // The read listener goes with the payload, so the host hears about unread changes that
            // arrive by push.
            components.backend.getMessageStore().handleNotificationData(appDataJsonObject, getReadListener());

            if (threadsEnabled && appDataJsonObject.has("t_uuid")) {
                notifThreadUuid = appDataJsonObject.getString("t_uuid");
            }
        } catch (JSONException | NumberFormatException e) {
            SdkLog.debug(e.getLocalizedMessage());
            return false;
        }
        // Built from the whole bundle, not just appdata; its text becomes the notification body.
        final Message consumedMessage = new Message(bundle);
        if (!notificationsEnabled) {
            return true;
        }
        // Messages the thread store does not report as new are consumed without a notification
        if (!consumedMessage.isAttached() && !consumedMessage.isTracked() && !consumedMessage.isStructured()) {
            // With threads enabled, a push is only deduplicated when it belongs to the thread
            // currently open; pushes for other threads always go on to the display decision.
            if (getThreadsEnabled()) {
                if (threadUuid != null && consumedMessage.threadUuid != null && consumedMessage.threadUuid.equals(threadUuid)
                        && !components.backend.getThreadStore().insertIfAbsent(consumedMessage)) {
                    return true;
                }
            } else if (!components.backend.getThreadStore().insertIfAbsent(consumedMessage)) {
                return true;
            }
        }
        boolean shouldDisplayNotification = false;

        // Without a delegate filter, the notification is suppressed when any chat or thread screen
        // is visible, for example with one open activity whose fragment is active.
        if (delegate != null && delegate.hasOverriddenFilter()) {
            shouldDisplayNotification = delegate.mitanixShouldDisplayNotificationWithText(this, consumedMessage.text);
        } else if (((ChatActivity.activeCount.get() > 0 && countOpenChats() > 0) || (ThreadsListActivity.openCount.get() > 0 && countOpenThreads() > 0)) || (!threadScreens.isEmpty() && countOpenThreads() != 0) || (threadScreens.isEmpty() && !chatScreens.isEmpty() && countOpenChats() != 0)) {
            // do not display notification
        } else {
            shouldDisplayNotification = true;
        }
        // When nothing is shown, an open thread list is reloaded instead, so the new message still
        // appears on screen.
        if (threadsEnabled && !shouldDisplayNotification && threadScreens.size() > 0) {
            ThreadsFragment threadsFragment = threadScreens.get(0);
            threadsFragment.reloadThreads();
        }
        if (!shouldDisplayNotification && chatScreens.size() > 0) {
            ChatFragment chatFragment = chatScreens.get(0);
            int unreadCount;
            // For a push on the open thread, the badge shows the unread count outside that thread:
            // n = 5 and current_thread_n = 2 give 3, and a missing key counts as 0.
            if (threadsEnabled && notifThreadUuid != null && notifThreadUuid.equals(threadUuid)) {
                unreadCount = appDataJsonObject.optInt("n") - appDataJsonObject.optInt("current_thread_n");
            } else {
                unreadCount = getUnreadCount();
            }
            chatFragment.updateUnreadBadge(unreadCount);
        }

        if (shouldDisplayNotification) {
            // A caller-supplied activity only replaces DefaultNotifier's target; custom notifiers
            // receive the text alone.
            if (resultClass != null && notifier instanceof DefaultNotifier) {
                ((DefaultNotifier) notifier).setActivityClass(resultClass);
            }
            notifier.display(context, consumedMessage.text);
        }
        return true;
    }

    private static boolean hasPermission(Context context, String permissionName) {
        return context.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Same as the four-argument form with no result class, so DefaultNotifier keeps its default
     * target screen.
     */
    public static boolean handleNotification(Context context, Map<String, String> messageMap, Notifier notifier) {
        return handleNotification(context, messageMap, notifier, null);
    }

    /**
     * Copies the push data map into a Bundle so push maps and bundles share the handleBundle path;
     * a null or empty map returns false at once.
     */
    public static boolean handleNotification(Context context, Map<String, String> messageMap, Notifier notifier, Class<?> resultClass) {
        if (messageMap == null || messageMap.size() == 0) {
            return false;
        }
        Bundle bundle = new Bundle();
        for (String key : messageMap.keySet()) {
            bundle.putString(key, messageMap.get(key));
        }

        return handleBundle(context, bundle, notifier, resultClass);
    }

    /**
     * Copies the current configuration and identity into extras so the activity or receiver that
     * receives the intent can rebuild the SDK state; it reads instance directly, so initialize
     * must have run first.
     */
    public static Intent attachExtras(Intent intent) {
        // The thread extras are only added while threads are enabled, and rc_threadUuid may carry
        // null where threadUuidFromNotif carries "".
        if (threadsEnabled) {
            intent.putExtra("threadUuidFromNotif", notifThreadUuid == null ? "" : notifThreadUuid)
                    .putExtra("mitanix_user_name_from_notif", notifUserName == null ? "" : notifUserName)
                    .putExtra("mitanix_avatar_url_from_notif", notifAvatarUrl == null ? "" : notifAvatarUrl)
                    .putExtra("rc_threadUuid", notifThreadUuid)
                    .putExtra("rc_threadEnabled", threadsEnabled)
                    .putExtra("mitanix_current_thread_unread_count", notifUnreadCount);
        }
        // Null values become "" except the JWT; getPushToken and getJwt may fill their fields as a
        // side effect of this read.
        return intent.putExtra("mitanix_device_token", instance.getPushToken() == null ? "" : instance.getPushToken())
                .putExtra("mitanix_api_key", instance.getApiKey() == null ? "" : instance.getApiKey())
                .putExtra("mitanix_api_secret", instance.getApiSecret() == null ? "" : instance.getApiSecret())
                .putExtra("mitanix_debug", instance.isDebug())
                .putExtra("mitanix_domain_name", instance.getDomainName() == null ? "" : instance.getDomainName())
                .putExtra("mitanix_host_name", instance.getHostName() == null ? "" : instance.getHostName())
                .putExtra("mitanix_messageContext_info", instance.getMessageContextInfo() == null ? "" : instance.getMessageContextInfo().toString())
                .putExtra("mitanix_authentication_info", instance.getAuthenticationInfo() == null ? "" : instance.getAuthenticationInfo().toString())
                .putExtra("mitanix_user_identifier", instance.getUserId() == null ? "" : instance.getUserId())
                .putExtra("mitanix_user_name", instance.getUserName() == null ? "" : instance.getUserName())
                .putExtra("mitanix_jwt", instance.getJwt() == null ? null : instance.getJwt());
    }

    /**
     * Pushes without an "appdata" key are rejected before any setup, so foreign pushes never
     * create the controller.
     */
    public static boolean handleBundle(Context context, Bundle bundle, Notifier notifier, Class<?> resultClass) {
        if (!bundle.containsKey("appdata")) {
            return false;
        }
        // Push delivery can start the process before the host has called initialize, so the
        // controller is created here from the given context.
        if (instance == null) {
            MitanixController.initialize(context);
        }
        if (notifier == null) {
            notifier = new DefaultNotifier();
        }

        return instance.processNotification(context, bundle, notifier, resultClass);
    }

    private static boolean canVibrate(Context context) {
        return hasPermission(context, "android.permission.VIBRATE");
    }

    /**
     * Synchronized so concurrent first calls share one UUID; it is generated once and persisted
     * under a private preferences file, so it survives restarts until the app data is cleared.
     */
    private synchronized String getInstallationId(Context context) {
        if (installationId == null) {
            SharedPreferences prefs = context.getSharedPreferences("Mitanix_installationIdentifier", Context.MODE_PRIVATE);
            installationId = prefs.getString("Mitanix_installationIdentifier", null);
            if (installationId == null) {
                installationId = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("Mitanix_installationIdentifier", installationId);
                editor.apply();
            }
        }
        return installationId;
    }

    /**
     * Package-level lazy accessor for SDK classes that hold a Context and may run before the
     * host's setup.
     */
    static MitanixController getInstanceFor(Context context) {
        if (instance == null) {
            MitanixController.initialize(context);
        }
        return instance;
    }

    /**
     * Order matters: the screen lists and components must exist before the backend is built, and
     * ChatManager receives the components object already holding the MessagingApi.
     */
    private MitanixController setup(Context context) {
        chatScreens = new ArrayList<>();
        threadScreens = new ArrayList<>();
        components = new SdkComponents();

        // The version lookup needs the package name; if it fails, packageVersion stays null and
        // setup continues.
        components.packageName = context.getPackageName();

        FeatureChecker.isMapsKeyValid(context);
        FeatureChecker.isCameraReady(context);

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(components.packageName, 0);
            components.packageVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Loads or creates the installation id here so getInstallationIdValue and buildPayload
        // have it from now on.
        getInstallationId(context);

        components.api = new MessagingApi(context);
        components.backend = new ChatManager(context, components);

        // Init configDirty to true by default so that performUpdate has a chance to run at least once
        configDirty = true;

        // Attaches the API to this controller only after both components exist, since attach
        // receives the whole components object.
        initComponents();

        return this;
    }

    /**
     * Idempotent: only the first call builds and sets up the instance, and later calls ignore
     * their context and return the same controller.
     */
    public static MitanixController initialize(Context context) {
        if (instance == null) {
            instance = new MitanixController();
            instance.setup(context);
        }
        return getInstance();
    }

    /**
     * A valid name equal to the current one returns early, without resetting the backend or
     * marking the config dirty.
     */
    private void setDomainName(String name) {
        if (name == null) throw new IllegalArgumentException("Mitanix: Invalid domainName");
        if (!nameRegex.matcher(name).find()) {
            throw new IllegalArgumentException("Mitanix: Invalid domainName");
        }
        if (domainName != null && domainName.equals(name)) {
            return;
        }
        domainName = name;
        configDirty = true;
        // The backend is reset before the store is notified, so no state from the old domain stays
        // in use.
        components.backend.reset();
        components.backend.getMessageStore().onDomainNameChanged(this);
    }

    /**
     * Unlike setDomainName, this also schedules an update, so a changed host name triggers a
     * registration after the delay.
     */
    private void setHostName(String name) {
        if (name == null) throw new IllegalArgumentException("Mitanix: Invalid hostName");
        if (!hostRegex.matcher(name).find()) {
            throw new IllegalArgumentException("Mitanix: Invalid hostName");
        }
        if (hostName != null && hostName.equals(name)) {
            return;
        }
        hostName = name;
        configDirty = true;
        components.backend.reset();
        components.backend.getMessageStore().onHostNameChanged(this);
        scheduleUpdate();
    }

    /**
     * Marks the config dirty even when the key is unchanged; setApiSecret calls it with a key
     * derived from the secret.
     */
    private void setApiKey(String key) {
        apiKey = key;
        configDirty = true;
        components.backend.getMessageStore().onApiKeyChanged(this);
        scheduleUpdate();
    }

    void disableNotifications() {
        notificationsEnabled = false;
    }

    /**
     * The returned callbacks drive the repeating dispatcher: a result or an error re-enables it
     * and sending disables it. Result, error and queued all cancel the notification that
     * DefaultNotifier posts under the same id.
     */
    public ChatManager.SendCallback<Void> createCallbacks(final NotificationManager notificationManager) {
        // The runnable re-schedules its own dispatcher, so once enabled the action repeats until
        // disable is called.
        dispatcher = new DelayedAction(new Runnable() {
            @Override
            public void run() {
                if (dispatcher != null) {
                    dispatcher.schedule();
                }
            }
        });

        return new ChatManager.SendCallback<Void>() {
            @Override
            public void onResult(Void res) {
                if (dispatcher != null) {
                    dispatcher.enable();
                }
                if (notificationManager != null) {
                    // 5347 is the same id DefaultNotifier.display passes to notify, so this
                    // removes that notification.
                    notificationManager.cancel(5347);
                }
            }

            @Override
            public void onError(Message message, MessagingApi.ApiError e) {
                if (dispatcher != null) {
                    dispatcher.enable();
                }
                SdkDelegate delegate = MitanixController.getInstance().getDelegate();
                if (delegate != null) {
                    delegate.onMessageReceived(e);
                }
                if (notificationManager != null) {
                    notificationManager.cancel(5347);
                }
            }

            @Override
            public void onSent() {
                dispatcher.disable();
            }

            @Override
            public void onQueued() {
                if (notificationManager != null) {
                    notificationManager.cancel(5347);
                }
            }
        };
    }

    /**
     * The domain is checked first, so an invalid name throws before the delegate or the secret is
     * stored.
     */
    public MitanixController configure(String apiSecret, String domainName, SdkDelegate delegate) {
        setDomainName(domainName);
        this.delegate = delegate;
        setApiSecret(apiSecret);
        return this;
    }

    /**
     * Resolves a string from the host app's resources by name, falling back to the SDK's own
     * resource id.
     */
    String getStringFromKey(Context context, String key, int defaultResourceId) {
        return context.getString(getStringResourceId(context, key, defaultResourceId));
    }

    void enableNotifications() {
        notificationsEnabled = true;
    }

    /**
     * Enables the connection-change receiver in the manifest at runtime; DONT_KILL_APP keeps the
     * running process alive while the state changes.
     */
    void enableReceiver(Context context) {
        if (!receiverEnabled) {
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ConnectionChangeReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            receiverEnabled = true;
        }
    }

    /**
     * The tag is ignored; the list holds each fragment once, no matter how often it registers.
     */
    void addChatScreen(ChatFragment chatScreen, String tag) {
        if (!chatScreens.contains(chatScreen)) {
            chatScreens.add(chatScreen);
        }
    }

    void notifyStyleListener(ThemeFragment.StyleConfig style) {
        if (styleListener != null) {
            styleListener.onStyle(style);
        }
    }

    private StyleListener styleListener = null;

    /** The host's changes to each screen's style, made after its defaults are loaded. */
    public void setStyleListener(StyleListener listener) {
        styleListener = listener;
    }

    void addThreadScreen(ThreadsFragment threadScreen) {
        if (!threadScreens.contains(threadScreen)) {
            threadScreens.add(threadScreen);
        }
    }

    /**
     * Writes the static flag, so the change affects every instance and any DefaultNotifier
     * constructed afterwards.
     */
    public void setThreadsEnabled(Boolean threadsEnabled) {
        MitanixController.threadsEnabled = threadsEnabled;
    }

    /**
     * Picks the entry screen from the threads flag; the thread list starts on the currently stored
     * thread UUID.
     */
    public ThemeFragment createScreen() {
        if (threadsEnabled) {
            ThreadsFragment threadsFragment = new ThreadsFragment();
            threadsFragment.setCurrentThreadUuid(threadUuid);
            return threadsFragment;
        } else {
            return new ChatFragment();
        }
    }

    /**
     * An unchanged token returns early without marking the config dirty or notifying the store.
     */
    public void setPushToken(String deviceToken) {
        if (pushToken != null && pushToken.equals(deviceToken)) {
            pushToken = deviceToken;
            return;
        }
        pushToken = deviceToken;
        configDirty = true;
        components.backend.getMessageStore().onDeviceTokenChanged(this);
        scheduleUpdate();
    }

    /**
     * Text that is empty once line breaks are removed and it is trimmed is dropped without calling
     * the completion.
     */
    public void sendText(String content, ChatManager.SendCallback<Void> completion) {
        String filteredContent = content.replaceAll("\\r|\\n", "").trim();
        if (filteredContent.equals("")) {
            return;
        }
        // The length test uses the filtered text, but the text sent is the original cut to its
        // first 1000 characters.
        if (filteredContent.length() > 1000) {
            content = content.substring(0, 1000);
        }
        // Forces the API state to registered before sending, whatever the current state is.
        instance.components.api.setState(MessagingApi.STATE_REGISTERED);
        String effectiveText = null;
        try {
            effectiveText = new String(content.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Threaded sends are tagged with the current thread UUID; otherwise a plain text message
        // is sent with no extra data.
        if (threadsEnabled) {
            instance.components.backend.sendFlaggedMessage(effectiveText, false, threadUuid, completion);
        } else {
            instance.components.backend.sendTextMessage(effectiveText, null, null, null, completion);
        }
    }

    /**
     * Applies a full configuration in one call, as passed in the extras built by attachExtras.
     */
    public void configureAll(String token, String key, boolean debug, String secret, String domain, String hostName,
                             String messageContextInfoJSONString, String authInfoJSONString, String identifier, String name, String jwt, String threadUuid, boolean threadsEnabled) {
        // An empty host name selects the domain, which is then validated; otherwise only the host
        // name is set and the domain is left as it is.
        if (hostName.isEmpty()) {
            setDomainName(domain);
        } else {
            setHostName(hostName);
        }
        // Each setter below runs its own store callback and may post its own delayed update; they
        // all collapse into one registration through configDirty.
        setPushToken(token);
        setApiKey(key);
        // A missing secret is only logged; a JWT passed below can still identify the user.
        if (secret != null && secret.length() > 0) {
            setApiSecret(secret);
        } else {
            SdkLog.debugTagged("Error", "Invalid apiSecret");
        }
        try {
            if (messageContextInfoJSONString != null && !messageContextInfoJSONString.equals("")) {
                JSONObject messageContextInfo = new JSONObject(messageContextInfoJSONString);
                setMessageContextInfo(messageContextInfo);
            }
            if (authInfoJSONString != null && !authInfoJSONString.equals("")) {
                JSONObject authenticationInfo = new JSONObject(authInfoJSONString);
                setAuthenticationInfo(authenticationInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setUserId(identifier);
        setUserName(name);
        setDebug(debug);
        // Without a JWT the user given above stays, and the JWT is made from the secret
        if (jwt != null) {
            setUser(jwt);
        }
        if (threadUuid != null) {
            setThreadUuid(threadUuid);
        }
        // Applied last, so the static flag reflects this call even if an earlier step threw.
        setThreadsEnabled(threadsEnabled);
    }

    /**
     * Clears the stored JWT so the next getJwt signs a new token that includes the new info in
     * "extra".
     */
    public void setAuthenticationInfo(JSONObject jsonObject) {
        authenticationInfo = jsonObject;
        validateKeys("authenticationInfo", jsonObject);
        jwt = null;
        configDirty = true;
        components.backend.getMessageStore().onAuthenticationInfoChanged(this);
        scheduleUpdate();
    }

    public void setChatScreensActive(boolean active) {
        for (ChatFragment chatScreen : chatScreens) {
            chatScreen.setScreenActive(active);
        }
    }

    /**
     * A string in the host app whose name equals the key takes precedence over the default, with a
     * warning logged; when no such string exists, the default id is returned.
     */
    int getStringResourceId(Context context, String key, int defaultResourceId) {
        int id;
        if ((id = context.getResources().getIdentifier(key, "string", context.getPackageName())) != 0) {
            SdkLog.warn(key + " key is deprecated, please use rc_" + key);
            return context.getResources().getIdentifier(key, "string", context.getPackageName());
        } else {
            return defaultResourceId;
        }
    }

    public String getApiKey() {
        return apiKey;
    }

    void disableReceiver(Context context) {
        if (receiverEnabled) {
            context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, ConnectionChangeReceiver.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            receiverEnabled = false;
        }
    }

    void removeChatScreen(ChatFragment chatScreen, String tag) {
        if (chatScreens.contains(chatScreen)) {
            chatScreens.remove(chatScreen);
        }
    }

    void removeThreadScreen(ThreadsFragment threadsFragment) {
        if (threadScreens.contains(threadsFragment)) {
            threadScreens.remove(threadsFragment);
        }
    }

    /**
     * Hex takes two characters per byte, so odd lengths are rejected: "0a1b" becomes the two bytes
     * 0x0a and 0x1b.
     */
    public void setApiSecret(String secret) {
        if (secret == null || secret.isEmpty() || secret.length() % 2 == 1) {
            throw new IllegalArgumentException("Mitanix: Invalid apiSecret");
        }
        apiSecretBytes = JsonUtils.hexToBytes(secret);
        components.backend.getMessageStore().onApiSecretChanged(this);
        // The API key is always derived from the secret as the hex of its digest, replacing any
        // key set earlier, and a registration is scheduled.
        setApiKey(JsonUtils.toHex(JsonUtils.digest(apiSecretBytes)));
    }

    public void setMessageContextInfo(JSONObject jsonObject) {
        messageContextInfo = jsonObject;
        validateKeys("messageContextInfo", jsonObject);
        components.backend.getMessageStore().onMessageContextInfoChanged(this);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
        components.backend.getMessageStore().onDebugChanged(this);
    }

    /**
     * Rebuilds the hex string from the stored bytes, so the result may differ in letter case from
     * the string originally given.
     */
    public String getApiSecret() {
        if (apiSecretBytes == null) {
            return null;
        }
        return JsonUtils.toHex(apiSecretBytes);
    }

    /**
     * An identical JWT returns early; otherwise the identity comes from the token's claims rather
     * than from setUserId or setUserName.
     */
    public void setUser(String jwt) {
        if (this.jwt != null && this.jwt.equals(jwt)) return;
        this.jwt = jwt;
        configDirty = true;
        // Reads the userId, userName and extra claims; a missing claim sets the matching field to
        // null.
        HashMap<String, Object> map = JwtCodec.parseClaims(jwt);
        userId = (String) map.get("userId");
        userName = (String) map.get("userName");
        authenticationInfo = (JSONObject) map.get("extra");
        components.backend.getMessageStore().onUserIdChanged(this);
        components.backend.getMessageStore().onUserNameChanged(this);
        components.backend.getMessageStore().onAuthenticationInfoChanged(this);
        // The backend is reset after the stores hear about the new identity, and a registration is
        // then scheduled.
        components.backend.reset();
        scheduleUpdate();
    }

    public void setShowNotifications(boolean show) {
        showNotifications = show;
    }

    public JSONObject getAuthenticationInfo() {
        return authenticationInfo;
    }

    public boolean isShowNotifications() {
        return showNotifications;
    }

    /**
     * Null selects "fcm"; other names are lower-cased, so "HMS" is accepted, and anything other
     * than fcm or hms throws.
     */
    public void setPushService(String serviceName) {
        String newName = "fcm";
        if (serviceName != null) {
            newName = serviceName.toLowerCase();
            if (!newName.equals("fcm") && !newName.equals("hms")) {
                throw new IllegalArgumentException("Rc: Invalid push notification service name (must be fcm or hms).");
            }
        }
        MitanixController.pushService = newName;
    }

    /**
     * Forwards the flag to the API through isConnected, so the API and the controller always
     * agree.
     */
    void setConnected(boolean connected) {
        this.connected = connected;
        components.api.setConnected(isConnected());
    }

    public Boolean getThreadsEnabled() {
        return threadsEnabled;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getDomainName() {
        return this.domainName;
    }

    public String getHostName() {
        return hostName;
    }

    public synchronized String getInstallationIdValue() {
        return installationId;
    }

    /**
     * An empty or null token is replaced by the backend's device token, and the result is cached
     * in pushToken.
     */
    public String getPushToken() {
        if (pushToken == null || pushToken.equals("")) {
            pushToken = components.backend.getDeviceToken();
        }
        return pushToken;
    }

    /**
     * Clears the JWT and resets the backend, so the next token and registration use the new id.
     */
    public void setUserId(String identifier) {
        userId = identifier;
        jwt = null;
        configDirty = true;
        components.backend.reset();
        components.backend.getMessageStore().onUserIdChanged(this);
        scheduleUpdate();
    }

    SdkDelegate getDelegate() {
        return delegate;
    }

    public void setUserName(String name) {
        userName = name;
        jwt = null;
        configDirty = true;
        components.backend.getMessageStore().onUserNameChanged(this);
        scheduleUpdate();
    }

    /**
     * Lazily signs a token from buildPayload and the secret bytes; the cache lasts until
     * setUserId, setUserName or setAuthenticationInfo clears it, and without a secret or a JWT it
     * returns null.
     */
    public String getJwt() {
        if (jwt == null && apiSecretBytes != null) {
            JwtCodec jwtCodec = new JwtCodec();
            jwtCodec.setPayload(buildPayload());
            jwt = jwtCodec.createToken(apiSecretBytes, null);
        }
        return jwt;
    }

    /**
     * Identity fields are added only when present, while apiKey and installationId are always
     * added, null or not.
     */
    public JSONObject buildPayload() {
        JSONObject payload = new JSONObject();
        try {
            if (authenticationInfo != null) {
                payload.put("extra", authenticationInfo);
            }
            if (userId != null) {
                payload.put("userId", userId);
            }
            if (userName != null) {
                payload.put("userName", userName);
            }
            payload.put("apiKey", apiKey);
            payload.put("installationId", getInstallationIdValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    public JSONObject getMessageContextInfo() {
        return messageContextInfo;
    }

    public String getPushService() {
        return pushService;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getThreadUuid() {
        return threadUuid;
    }

    /**
     * Only stores the value; screens receive it when createScreen or createThreadScreen builds
     * them.
     */
    void setThreadUuid(String threadUuid) {
        this.threadUuid = threadUuid;
    }

    public int getUnreadCount() {
        return components.backend.getMessageStore().getUnreadCount();
    }

    /** Told the unread count each time the server or a push changes it. */
    public void setReadListener(ValueListener listener) {
        readListener = listener;
    }

    ValueListener getReadListener() {
        return readListener;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        // Turns a null name into "", so callers never get null; buildPayload reads the field
        // directly, not through this getter.
        if (userName == null) {
            userName = "";
        }
        return userName;
    }

    boolean isConnected() {
        return connected;
    }

    ChatFragment createChatScreen() {
        return new ChatFragment();
    }

    ThreadsFragment createThreadScreen() {
        ThreadsFragment threadsFragment = new ThreadsFragment();
        threadsFragment.setCurrentThreadUuid(threadUuid);
        return threadsFragment;
    }

    /**
     * Builds the SDK's standard system notification for a push; display is final, so subclasses
     * change it through getIcon, getTitle, getColor and buildContentIntent.
     */
    public static class DefaultNotifier implements Notifier {

        @Override
        public final void display(Context context, String message) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification.Builder builder = new Notification.Builder(context)
                    .setAutoCancel(true)
                    .setSmallIcon(getIcon(context, message))
                    .setContentText(message)
                    .setContentTitle(getTitle(context, message))
                    .setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            // Vibration is only set when the app holds the vibrate permission, checked on each
            // display.
            if (canVibrate(context)) {
                builder.setVibrate(new long[]{200, 400, 200, 400});
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(getColor(context, message));
                builder.setCategory(Notification.CATEGORY_MESSAGE);
            }

            builder.setContentIntent(buildContentIntent(context, message));
            builder.setTicker(message);

            // The reply action sends the configuration extras to ReplyBroadcastReceiver, and the
            // RemoteInput text is read under the key "KEY_INLINE_REPLY".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && debugMode && instance.isShowNotifications()) {
                // Add the "Respond" action
                PendingIntent replyPendingIntent = null;
                Intent broadcastIntent = new Intent(context, ReplyBroadcastReceiver.class);
                broadcastIntent = MitanixController.attachExtras(broadcastIntent);

                // Android S and later require an explicit mutability flag, and a PendingIntent
                // carrying remote input has to be mutable so the system can add the reply text.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags |= PendingIntent.FLAG_MUTABLE;
                }
                replyPendingIntent = PendingIntent.getBroadcast(context, 0, broadcastIntent, flags);

                RemoteInput remoteInput = new RemoteInput.Builder("KEY_INLINE_REPLY")
                        .setLabel(MitanixController.getInstance().getStringFromKey(context, "notification_reply_response", StringResources.rc_notification_reply_response)).build();
                builder.addAction(new Notification.Action.Builder(
                        android.R.drawable.ic_input_get,
                        MitanixController.getInstance().getStringFromKey(context, "notification_reply_title", StringResources.rc_notification_reply_title),
                        replyPendingIntent
                ).addRemoteInput(remoteInput).setAllowGeneratedReplies(false).build());
            }

            String channelNameKey = "mitanix_notification_channel_name";
            int resourceId = context.getResources().getIdentifier(channelNameKey, "string", context.getPackageName());
            // A host string named mitanix_notification_channel_name sets the channel name;
            // otherwise the app label is used.
            String channelName = resourceId != 0 ? context.getString(resourceId) : getTitle(context, message);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel is created on each display; recreating a channel that already exists
                // only updates its name, so it is safe to repeat.
                String channelId = "5350";

                builder.setChannelId(channelId);

                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            Notification notification = null;
            // Before Jelly Bean, build() is unavailable, so the older getNotification call is used
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(Notification.PRIORITY_HIGH);
                notification = builder.build();
            } else {
                notification = builder.getNotification();
            }
            // A fixed id, so each new push replaces the previous notification rather than stacking
            // up.
            notificationManager.notify(5347, notification);
        }

        /**
         * Chosen from the static threads flag when the notifier is constructed, so a later change
         * to the flag does not affect an existing notifier.
         */
        private Class<?> activityClass = threadsEnabled ? ThreadsListActivity.class : ChatActivity.class;

        public void setActivityClass(Class<?> activityClass) {
            this.activityClass = activityClass;
        }

        /**
         * When the target activity declares a parent in the manifest, the intent opens it with
         * that back stack; otherwise it launches the app's launcher activity.
         */
        public PendingIntent buildContentIntent(Context context, String message) {
            boolean hasAdjacentParentActivity = false;
            try {
                hasAdjacentParentActivity = NavUtils.getParentActivityIntent(context, activityClass) != null;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // CANCEL_CURRENT with request code 1 replaces any earlier stack intent, so the extras
            // always reflect the latest configuration.
            if (hasAdjacentParentActivity) {
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                stackBuilder.addParentStack(activityClass);

                Intent intent = new Intent(context, activityClass);
                intent = MitanixController.attachExtras(intent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                stackBuilder.addNextIntent(intent);
                // FLAG_IMMUTABLE only exists from M onward, so older versions use CANCEL_CURRENT
                // alone.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                        PendingIntent.FLAG_CANCEL_CURRENT;
                return stackBuilder.getPendingIntent(1, flags);
            }

            // The launcher path does not call attachExtras, so the app's entry activity opens
            // without the SDK configuration.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE :
                    PendingIntent.FLAG_UPDATE_CURRENT;
            return PendingIntent.getActivity(context, 0, intent, flags);

        }

        /**
         * Uses the theme's colorPrimary when it resolves, otherwise the SDK grey color.
         */
        public int getColor(Context context, String message) {
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            if (theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)) {
                return typedValue.data;
            }
            return ContextCompat.getColor(context, R.color.mitanix_grey);
        }

        /**
         * The message argument is unused here; it only exists so subclasses can choose an icon per
         * message.
         */
        public int getIcon(Context context, String message) {
            return context.getApplicationInfo().icon;
        }

        public String getTitle(Context context, String message) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
    }
}
