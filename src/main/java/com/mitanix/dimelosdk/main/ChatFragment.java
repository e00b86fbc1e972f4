/*
 * Runs a chat screen: a message list, a text input bar, and a sliding attachment footer for
 * gallery, camera and location. While visible, the fragment registers itself with the controller
 * as an active chat screen. It watches the thread store and turns store changes into adapter
 * notifications on the UI thread. A DelayedAction polls for new messages, and each fetch callback
 * reschedules it. Drafts are saved per thread on pause and restored on resume. Camera, gallery and
 * download results return through onActivityResult, and URL card actions open a sized web view
 * dialog.
 */
package com.mitanix.dimelosdk.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obbera.dsi.orangemobile.R;
import app.resources.IdResources;
import app.resources.StringResources;
import app.chat.pages.Attachment;
import app.chat.pages.CardAction;
import app.chat.pages.Message;
import app.chat.pages.MessageCard;
import app.chat.pages.UuidListener;
import app.utils.DataFragment;
import app.utils.ImageLoader;
import app.utils.SdkLog;
import app.utils.UriCallback;
import app.utils.anim.ViewAnimations;
import app.feature.FeatureChecker;
import app.image.ImageData;

import com.mitanix.dimelosdk.utilities.DelayedAction;
import com.mitanix.dimelosdk.utilities.DrawableTinter;
import com.mitanix.dimelosdk.utilities.FileDownloadTask;
import com.mitanix.dimelosdk.utilities.GalleryAdapter;
import com.mitanix.dimelosdk.utilities.GalleryLoaderCallbacks;
import com.mitanix.dimelosdk.utilities.CursorAdapter;
import com.mitanix.dimelosdk.utilities.ScreenUtils;
import com.mitanix.dimelosdk.utilities.SpacingItemDecoration;
import com.mitanix.dimelosdk.utilities.TypefaceBinder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UriCallback so that FileDownloadTask can hand back the local Uri of a downloaded
 * attachment through onFileDownloaded.
 */
public class ChatFragment extends ThemeFragment implements UriCallback {
    /**
     * Shared by every instance because it is static. It is set through setThreadFragment and read
     * by notifyThreadListener only when the chat was not opened from the thread activity.
     */
    private static ThreadsFragment threadFragment;

    /**
     * Called by loadCallback after every successful load in thread mode, with the closed flag the
     * server returned for the thread.
     */
    static interface ClosedStateListener {
        void onClosedStateChanged(boolean closed);
    }

    /**
     * Package-private and set from outside. It may stay null, and the callback site checks for
     * that before calling it.
     */
    ClosedStateListener closedStateListener;

    /**
     * url, target and webViewHeight hold the last card or action that asked for a link. They go
     * into the saved state so reopenWebDialog can resize a dialog that survives rotation.
     */
    private String url;
    private String target;
    private String webViewHeight;
    /**
     * The height the web view dialog is sized from. It is copied from the cached portrait or
     * landscape value in onResume.
     */
    private int chatViewHeight;

    private RecyclerView messageList;

    private LinearLayoutManager layoutManager;
    /**
     * Set in onPause and consumed once by restoreScrollPosition, which then clears it back to
     * null.
     */
    private Parcelable scrollPosition;
    private RecyclerView.Adapter adapter;
    private View rootView;
    /**
     * Zero means not measured yet for that orientation. After the first measurement in onResume,
     * the value is reused and also saved in instance state.
     */
    private int chatViewHeightPortrait;
    private int chatViewHeightLandscape;
    /**
     * Comes from the retained DataFragment, so the backend outlives activity recreation. It is set
     * to null in onDestroy, which is what isUnavailable checks.
     */
    private MitanixController.SdkComponents components;
    private RcWebViewDialogFragment webViewDialog;
    private RecyclerView galleryList;
    private GalleryLoaderCallbacks galleryLoader;
    private EditText messageField;
    private ProgressDialog progressDialog;
    /**
     * The polling timer. Its runnable fetches the latest messages when the view is active, and the
     * fetch callbacks schedule it again. sendCallback disables it while a send is in flight.
     */
    private DelayedAction loader;
    private View inputBar;
    private String threadUuid;
    /**
     * Both counts come from the fragment arguments. Their difference is shown on the back badge
     * when the view is created.
     */
    private int localUnreadCount;
    private int globalUnreadCount;
    /**
     * When true and the thread holds only the placeholder, handleBack and handleBackPress do not
     * leave the screen. A successful send clears it.
     */
    private boolean backDisabled;

    /**
     * Static, so it blocks a second attachment open across all chat instances until onResume
     * resets it.
     */
    private static Boolean attachmentOpening = false;

    /**
     * Starts from the arguments, is replaced by the server's flag on each load, and is copied into
     * new placeholder messages.
     */
    private Boolean threadClosed = false;
    private Boolean fromThreadActivity = false;
    private Boolean toolbarVisible;
    private View backView;
    private TextView titleView;
    private TextView unreadBadge;
    /**
     * While true, drafts are stored under "create_new_thread" and not under threadUuid. The first
     * send result clears it.
     */
    private Boolean isNewThread = false;
    /**
     * The handler and pendingRunnable together delay mark-as-read by 500 ms. A new update cancels
     * the pending one first.
     */
    Handler handler;
    Runnable pendingRunnable;
    /**
     * True when the thread was opened from the create-thread button. markThreadInitiated uses it
     * once to flag the first message, then clears it.
     */
    private boolean initiatedThread;

    private FloatingActionButton galleryFab;
    private ImageView backButtonView;

    /**
     * Holds items chosen in the gallery footer: either a String file path or a Uri. Only the first
     * item is sent on a send click.
     */
    private ArrayList<Object> pendingImages;

    /**
     * Set when a saved scroll position was restored in onViewCreated. It stops the next onChanged
     * from jumping to the last message, and that onChanged then clears it.
     */
    private boolean scrollRestored;

    public ChatFragment() {

    }

    /**
     * Tells the delegate the session changed, then drops references to the backend components, the
     * loader and the input field.
     */
    @Override
    public void onDestroy() {

        // The delegate is optional, so every callback to it in this class is guarded by a null
        // check.
        MitanixController.SdkDelegate delegate = MitanixController.getInstance().getDelegate();
        if (delegate != null) delegate.onSessionChanged(MitanixController.getInstance());

        components = null;
        loader = null;
        messageField = null;
        super.onDestroy();
    }


    /**
     * Unregisters from the controller and detaches both adapters before clearing the view fields,
     * so the RecyclerViews release their item views.
     */
    @Override
    public void onDestroyView() {

        if (MitanixController.getInstance() != null) {
            MitanixController.getInstance().removeChatScreen(this, "onDestroyView");
        }

        messageList.setAdapter(null);

        if (galleryList != null) {
            galleryList.setAdapter(null);
            galleryList = null;
        }

        messageList = null;
        adapter = null;
        layoutManager = null;
        galleryLoader = null;
        pendingImages = null;
        progressDialog = null;

        super.onDestroyView();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        MitanixController.getInstance().removeChatScreen(this, "onDetach");
    }

    /**
     * The order matters. Polling stops and the store observers are removed before the view state
     * is read, so no store change reaches a list that is going away. The scroll state is captured
     * while layoutManager still exists.
     */
    @Override
    public void onPause() {

        if (getActivity() != null) {
            MitanixController.getInstance().disableReceiver(getActivity().getApplicationContext());
        }

        cancelLoader();

        MitanixController.getInstance().removeChatScreen(this, "onPause");

        scrollPosition = layoutManager.onSaveInstanceState();

        components.backend.getThreadStore().removeObserver(this.adapterObserver);
        components.backend.getCacheStore().removeListener(uuidListener);
        // Saves the backend timeline before the activity can be killed in the background.
        components.backend.saveTimeline();

        super.onPause();

        // With threads enabled, the draft key is "create_new_thread" for an unsent new thread and
        // threadUuid otherwise. An empty field clears that key's draft, so an old draft does not
        // come back on the next resume.
        if (messageField.getText().toString().isEmpty()) {
            if (MitanixController.getInstance().getThreadsEnabled()) {
                String draftKey = isNewThread ? "create_new_thread" : threadUuid;
                components.backend.getMessageStore().clearDraft(draftKey);
            } else {
                components.backend.getMessageStore().clearDraft();
            }
        } else {

            if (MitanixController.getInstance().getThreadsEnabled()) {
                String draftKey = isNewThread ? "create_new_thread" : threadUuid;
                components.backend.getMessageStore().saveDraft(messageField.getText().toString(), draftKey);
            } else {
                components.backend.getMessageStore().saveDraft(messageField.getText().toString());
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning from an attachment viewer or download lands here, so attachments can be opened
        // again.
        attachmentOpening = false;

        if (getActivity() != null) {
            MitanixController.getInstance().enableReceiver(getActivity().getApplicationContext());
        }

        MitanixController.getInstance().addChatScreen(this, "onResume");

        components.backend.getThreadStore().addObserver(this.adapterObserver);
        components.backend.getCacheStore().addListener(uuidListener);
        // The adapter is told to clear its in-progress action state, so card buttons that were
        // mid-action before the pause respond again.
        if (adapter != null) ((MessageAdapter) adapter).resetActionInProgress();

        // Loads only when the loader is enabled. An empty list loads the first page of 20 through
        // refreshCallback. A non-empty list fetches only newer messages through loadCallback,
        // which also restarts polling.
        if (loader.isEnabled()) {
            if (components.backend.getMessages().size() == 0) {
                if (MitanixController.getInstance().getThreadsEnabled()) {
                    loadMessages(20, threadUuid);
                } else {
                    loadMessages(20, null);
                }
            } else {
                if (MitanixController.getInstance().getThreadsEnabled()) {
                    loadLatestMessages(threadUuid);
                } else {
                    loadLatestMessages(null);
                }
            }
        }

        restoreScrollPosition();

        // Restores the thread's draft and moves the cursor to its end, so typing continues after
        // the existing text.
        if (MitanixController.getInstance().getThreadsEnabled()) {
            String draftKey = isNewThread ? "create_new_thread" : threadUuid;
            if (components.backend.getMessageStore().getDraft(draftKey) != null) {
                messageField.setText(components.backend.getMessageStore().getDraft(draftKey));
                messageField.setSelection(messageField.getText().length());
            }
        } else {
            if (components.backend.getMessageStore().getDraft() != null) {
                messageField.setText(components.backend.getMessageStore().getDraft());
                messageField.setSelection(messageField.getText().length());
            }
        }

        // When the first row sits exactly at the list's top padding while the layout stacks from
        // the end, stacking is switched off. The list is then laid out from the top.
        if (adapter.getItemCount() > 0) {
            View firstView = layoutManager.getChildAt(0);
            if (firstView != null) {
                if (firstView.getY() == messageList.getPaddingTop() && layoutManager.getStackFromEnd()) {
                    layoutManager.setStackFromEnd(false);
                }
            }
        }

        // The chat height is measured once per orientation, after layout, through rootView.post,
        // and includes the view inset. Later resumes in the same orientation reuse the cached
        // value and resize any open web dialog straight away.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (chatViewHeightLandscape != 0) {
                this.chatViewHeight = chatViewHeightLandscape;
                reopenWebDialog();
            } else {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        chatViewHeightLandscape = rootView.getMeasuredHeight() + ScreenUtils.getViewInset(rootView);
                        chatViewHeight = chatViewHeightLandscape;
                        reopenWebDialog();
                    }
                });
            }
        } else {
            if (chatViewHeightPortrait != 0) {
                this.chatViewHeight = chatViewHeightPortrait;
                reopenWebDialog();
            } else {
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        chatViewHeightPortrait = rootView.getMeasuredHeight() + ScreenUtils.getViewInset(rootView);
                        chatViewHeight = chatViewHeightPortrait;
                        reopenWebDialog();
                    }
                });
            }
        }
    }

    /**
     * Pager-style visibility changes also register or unregister this chat screen with the
     * controller.
     */
    @Override
    public void setUserVisibleHint(boolean isVisible) {

        MitanixController sdk = MitanixController.getInstance();

        if (isVisible) {
            sdk.addChatScreen(this, "setUserVisibleHint");
        } else {
            sdk.removeChatScreen(this, "setUserVisibleHint");
        }

        super.setUserVisibleHint(isVisible);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            MitanixController.getInstance().removeChatScreen(this, "onHiddenChanged");
        } else {
            MitanixController.getInstance().addChatScreen(this, "onHiddenChanged");
        }
    }

    /**
     * initRetainedState must run first, because everything below reads components. Saved state
     * restores the web dialog fields. In thread mode the arguments supply the thread identity and
     * flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initRetainedState();
        Bundle args = getArguments();

        if (savedInstanceState != null) {
            url = savedInstanceState.getString("url");
            target = savedInstanceState.getString("target");
            webViewHeight = savedInstanceState.getString("webViewHeight");
            chatViewHeight = savedInstanceState.getInt("chatViewHeight", 0);
            chatViewHeightPortrait = savedInstanceState.getInt("chatViewHeightPortrait", 0);
            chatViewHeightLandscape = savedInstanceState.getInt("chatViewHeightLandscape", 0);
        }

        if (MitanixController.getInstance().getThreadsEnabled() && args != null) {
            this.threadUuid = args.getString("threadUuid");
            threadClosed = args.getBoolean("threadClosed");
            isNewThread = args.getBoolean("isNewThread");
            fromThreadActivity = args.getBoolean("fromThreadActivity");
            initiatedThread = args.getBoolean("fromCreateThreadButton");
            // A chat opened from the thread activity draws its own back view, so the action bar's
            // up arrow is turned off.
            if (fromThreadActivity && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
        }

        // The polling runnable fetches only while isViewActive is true. Otherwise it reschedules
        // itself, so polling continues while hidden but makes no request.
        if (loader == null) {
            loader = new DelayedAction(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        MitanixController.getInstance().removeChatScreen(ChatFragment.this, "onCreate");
                    }
                    if (MitanixController.getInstance().getThreadsEnabled()) {
                        if (isViewActive()) {
                            loadLatestMessages(threadUuid);
                            return;
                        }
                    } else if (isViewActive()) {
                        loadLatestMessages(null);
                        return;
                    }
                    scheduleLoader();
                }
            });
        }

        if (components != null && components.backend != null) {
            // A null or empty threadUuid clears the controller's current thread.
            if (MitanixController.getInstance().getThreadsEnabled() && threadUuid != null && threadUuid.length() > 0) {
                MitanixController.getInstance().setThreadUuid(threadUuid);
            } else {
                MitanixController.getInstance().setThreadUuid(null);
            }
        }

        // In thread mode, when not hosted by the thread activity, the instance is retained across
        // configuration changes. Its fields, such as toolbarVisible and the cached heights, then
        // survive rotation.
        if (MitanixController.getInstance().getThreadsEnabled() && !fromThreadActivity) {
            setRetainInstance(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MitanixController.SdkDelegate delegate = MitanixController.getInstance().getDelegate();
        if (delegate != null) {
            delegate.onChatCreated(MitanixController.getInstance());
        }
        // rootView is kept so onResume can measure the chat height after layout.
        return rootView = inflater.inflate(R.layout.mitanix_chat_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        inputBar = view.findViewById(IdResources.mitanix_chat_inputbar);

        if (MitanixController.getInstance().getThreadsEnabled()) {
            // Defaults to a visible toolbar unless setToolbarVisible was called before the view
            // was created.
            if (toolbarVisible == null) {
                toolbarVisible = true;
            }
            if (getActivity().findViewById(IdResources.toolbar_fragment) != null) {
                getActivity().findViewById(IdResources.toolbar_fragment).setVisibility(toolbarVisible ? View.VISIBLE : View.GONE);
                getActivity().findViewById(IdResources.toolbar_fragment).setBackgroundColor(style.fragmentHeaderColor);
            }

            // The custom toolbar wins over the fragment toolbar. With neither present, the back
            // and title views stay null, and the later click wiring is skipped.
            View toolbar;
            if (getActivity().findViewById(IdResources.rc_custom_toolbar) != null) {
                toolbar = getActivity().findViewById(IdResources.rc_custom_toolbar);
            } else if (getActivity().findViewById(IdResources.toolbar_fragment) == null) {
                toolbar = null;
            } else {
                toolbar = getActivity().findViewById(IdResources.toolbar_fragment);
            }

            if (toolbar != null) {
                toolbar.setVisibility(View.VISIBLE);
                backButtonView = toolbar.findViewById(IdResources.back_button);
                backView = toolbar.findViewById(IdResources.back_view);
                titleView = toolbar.findViewById(IdResources.title_text_view);
                unreadBadge = toolbar.findViewById(IdResources.backBadge);
                unreadBadge.setTextColor(style.badgeTextColor);
                // The badge's background must be a GradientDrawable for this cast to succeed. Its
                // fill color is taken from the style.
                GradientDrawable background = (GradientDrawable) unreadBadge.getBackground();
                background.setColor(style.badgeBackgroundColor);
                unreadBadge.setBackground(background);
                if (style.badgeFont != null && unreadBadge.getTypeface() != style.badgeFont) {
                    unreadBadge.setTypeface(style.badgeFont);
                }
                unreadBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.badgeTextSize);
            }

            Bundle args = getArguments();
            if (args != null) {
                globalUnreadCount = args.getInt("globalUnreadCount");
                localUnreadCount = args.getInt("localUnreadCount");
                backDisabled = args.getBoolean("backDisabled");
                // The thread activity passes its own title. Otherwise the title reads as a
                // back-to-all-chats label.
                String title = fromThreadActivity ? args.getString("title") : getResources().getString(StringResources.rc_back_to_all_chats);
                titleView.setText(title);
                if (style.backToAllChatsFont != null && titleView.getTypeface() != style.backToAllChatsFont) {
                    titleView.setTypeface(style.backToAllChatsFont);
                }
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.backToAllChatsTextSize);

                // The input bar follows the closed flag unless the last message is a select card
                // with text input disabled. In that case its visibility is left unchanged.
                if (components.backend.getMessages().isEmpty() ||
                        !components.backend.getMessages().get(components.backend.getMessages().size() - 1).isSelect() ||
                        !components.backend.getMessages().get(components.backend.getMessages().size() - 1)
                                .structuredContent.singleCard.isTextInputDisabled) {
                    setInputBarHidden(threadClosed);
                }

                // Shows the unread messages of other threads. For example, global 5 and local 2
                // give a badge of 3, and a result of 0 or less hides the badge.
                updateUnreadBadge(globalUnreadCount - localUnreadCount);
                localUnreadCount = 0;
            }

            if (getActivity() != null && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }

            if (toolbarVisible) {
                if (backView != null) {
                    backView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleBack();
                        }
                    });
                }

                if (titleView != null) {
                    titleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleBack();
                        }
                    });
                }
            }
        }

        view.findViewById(IdResources.mitanix_send_button).setOnClickListener(onSendClick);
        galleryFab = view.findViewById(IdResources.open_gallery_fab);
        galleryList = view.findViewById(IdResources.gallery_list_view);
        galleryList.addItemDecoration(new SpacingItemDecoration(getActivity()));
        setupAttachmentButton(view);
        pendingImages = new ArrayList<>();

        messageField = view.findViewById(IdResources.mitanix_message_field);
        // Limits the input field to a fifth of the display height minus the bar's extra height.
        // For example, a 1920 px display with a 40 px offset gives 384 − 40 = 344 px.
        int fieldOffset = inputBar.getHeight() - messageField.getHeight();
        int maxHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight() / 5 - fieldOffset;
        messageField.setMaxHeight(maxHeight);

        // Thread mode requires a toolbar containing a back_button, because backButtonView is used
        // here without a null check.
        if (MitanixController.getInstance().getThreadsEnabled()) {
            backButtonView.setImageResource(style.actionBarBackIconRes);
            String draftKey = isNewThread ? "create_new_thread" : threadUuid;
            if (components.backend.getMessageStore().getDraft(draftKey) != null) {
                messageField.setText(components.backend.getMessageStore().getDraft(draftKey));
            }
            // An existing thread drops a placeholder that is the only message. A new thread keeps
            // it until its first message is sent.
            removePlaceholder(!isNewThread);
        } else if (components.backend.getMessageStore().getDraft() != null) {
            messageField.setText(components.backend.getMessageStore().getDraft());
        }

        // Every edit re-evaluates whether the send button should be enabled.
        messageField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                updateSendButton();
            }
        });

        messageList = view.findViewById(IdResources.message_list);
        messageList.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(getActivity());
        messageList.setLayoutManager(layoutManager);

        // Keep the first messages below the overlaid toolbar
        if (MitanixController.getInstance().getThreadsEnabled() && !fromThreadActivity) {
            // Pads the top by the action bar height and turns off clipping. Rows can then scroll
            // under the toolbar, but the first one rests below it.
            TypedValue value = new TypedValue();
            if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
                int actionBarHeight = TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
                messageList.setPadding(0, actionBarHeight, 0, messageList.getPaddingBottom());
                messageList.setClipToPadding(false);
            }
        }

        // In both branches applyStyle runs through the style's callback. A given style is merged
        // both ways with freshly loaded defaults and applied at once.
        Runnable styleCallback = new Runnable() {
            @Override
            public void run() {
                applyStyle();
            }
        };

        if (style != null) {
            ThemeFragment.StyleConfig defaults = new ThemeFragment.StyleConfig(styleCallback);
            defaults.loadDefaults(getContext(), getResources());
            defaults.mergeFrom(style);
            style.mergeFrom(defaults);
            style.setCallback(styleCallback);
            style.runCallback();
        } else {
            style = new ThemeFragment.StyleConfig(styleCallback);
            style.loadDefaults(getContext(), getResources());
        }

        // The adapter reads the backend's live message list directly. Its refresh runnable loads
        // an earlier page through onRefreshListener.
        adapter = new MessageAdapter(this, components, style, components.backend.getMessages(), new Runnable() {
            @Override
            public void run() {
                onRefreshListener.onRefresh();
            }
        });
        messageList.setAdapter(adapter);
        // No item animator is set because the observer issues its own precise notifications and
        // scrolls.
        messageList.setItemAnimator(null);

        // A position is saved only when the user was not at the last message. Restoring it sets
        // scrollRestored so the first data change does not jump to the bottom.
        if (savedInstanceState != null) {
            Parcelable savedPosition = savedInstanceState.getParcelable("mitanix_chat_scroll_position");
            if (savedPosition != null) {
                layoutManager.onRestoreInstanceState(savedPosition);
                scrollRestored = true;
            }
        }

        // If the first row has moved off the top padding, stacking from the end is turned on.
        // Otherwise it is turned off.
        if (adapter.getItemCount() > 0) {
            View firstView = layoutManager.getChildAt(0);
            if (firstView != null && !layoutManager.getStackFromEnd() && firstView.getY() != messageList.getPaddingTop()) {
                layoutManager.setStackFromEnd(true);
            } else {
                layoutManager.setStackFromEnd(false);
            }
        }

        // After recreation the current keyboard state is kept. On a fresh view only resizing is
        // set.
        getActivity().getWindow().setSoftInputMode(savedInstanceState != null ? WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED : WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        updatePlaceholder(false);

        // Once the first row scrolls below the top padding, stack-from-end is dropped, so short
        // lists anchor to the top again.
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (adapter.getItemCount() > 0) {
                    View firstView = layoutManager.getChildAt(0);
                    if (firstView != null && firstView.getY() > messageList.getPaddingTop() && layoutManager.getStackFromEnd()) {
                        layoutManager.setStackFromEnd(false);
                    }
                }
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            galleryFab.setBackgroundTintList(ColorStateList.valueOf(style.openGalleryBackgroundColor));
        } else {
            ViewCompat.setBackgroundTintList(galleryFab, ColorStateList.valueOf(style.openGalleryBackgroundColor));
        }

        // A style icon resource that cannot be found falls back to the bundled photo library icon.
        try {
            galleryFab.setImageResource(style.photoLibraryIconRes);
        } catch (Resources.NotFoundException e) {
            galleryFab.setImageResource(R.drawable.ic_photo_library_black_24dp);
        }
        galleryFab.setColorFilter(style.openGalleryIconColor);
    }

    /**
     * The footer is always closed first. Request 2 is the gallery picker and request 4 is the
     * camera, both from StartAndValidateAttachmentProvider. Request 5 is the share intent from
     * onFileDownloaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (getView() != null) {
            closeFooter(getView().findViewById(IdResources.footer));
        }

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2 || requestCode == 4) {
                if (requestCode == 2) {
                    // For the gallery, the picked Uri is turned into a file path through the media
                    // store. On RESULT_OK the intent must carry data.
                    sendImage(StartAndValidateAttachmentProvider.getPendingImage(), getImagePath(data.getData()));
                } else {
                    // StartAndValidateAttachmentProvider already read the photo into its pending
                    // image and deleted the file, so there is no path left.
                    initGalleryList();
                    // The gallery list is reloaded so a photo just taken shows up in the footer.
                    sendImage(StartAndValidateAttachmentProvider.getPendingImage(), "");
                }
            }
        }
        // The download progress dialog is dismissed for any result code once the share screen
        // returns.
        if (requestCode == 5 && progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is used as a PermissionType ordinal, so permission requests must use
        // the ordinal as their code.
        PermissionHelper.PermissionType type = PermissionHelper.PermissionType.values()[requestCode];

        // An empty result, for example from a cancelled request, or a denial leaves the screen
        // unchanged.
        if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        View.OnClickListener listener;
        switch (type) {
            case CAMERA:
                listener = onCameraClick;
                break;
            case LOCATION:
                listener = onLocationClick;
                break;
            // A storage grant rebuilds the footer, so the gallery button now appears and the
            // gallery list loads.
            case WRITE_EXTERNAL_STORAGE:
                setupFooterButtons(getView());
                return;
            default:
                return;
        }
        // Replays the original click now that the permission is held. Both listeners ignore the
        // view argument, so null is passed.
        listener.onClick(null);
    }

    /**
     * Offers the downloaded file to other apps. Request code 5 makes onActivityResult dismiss the
     * download progress dialog.
     */
    @Override
    public void onFileDownloaded(Uri uri) {
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setData(uri);
        intent.putExtra("android.intent.extra.STREAM", uri);
        startActivityWithRequest(intent, 5);
    }

    /**
     * Listens to the thread store and replays each change on the message adapter through
     * runAfterUpdate. Every change also re-checks the placeholder and, when loading, restarts the
     * delayed mark-read.
     */
    private final RecyclerView.AdapterDataObserver adapterObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onChanged() {
            // After a full change the list jumps to the last message. Attachment or location rows
            // get an extra scroll of half their height, or 100 px after 50 ms when the row is not
            // laid out yet.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    adapter.notifyDataSetChanged();
                    if (!scrollRestored && adapter.getItemCount() > 0) {
                        int position = adapter.getItemCount() - 1;
                        messageList.scrollToPosition(position);

                        Message message = components.backend.getMessages().get(position);
                        if (message.isAttached() || message.hasLocation()) {
                            View itemView = layoutManager.findViewByPosition(position);

                            if (itemView == null) {
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (messageList != null) {
                                            messageList.scrollBy(0, 100);
                                        }
                                    }
                                }, 50);
                            } else {
                                messageList.scrollBy(0, itemView.getHeight() / 2);
                            }
                        }

                    }
                    // Only the first change after a restored scroll position is kept from jumping
                    // to the bottom.
                    scrollRestored = false;
                }
            };

            runAfterUpdate(runnable, true);
            updatePlaceholder(false);

            // Posted to the UI thread after the notification. If the first row is at or above the
            // top padding, stacking from the end is switched on.
            if (adapter.getItemCount() > 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        View firstView = layoutManager.getChildAt(0);
                        if (firstView != null) {
                            if (!layoutManager.getStackFromEnd() && firstView.getY() <= messageList.getPaddingTop()) {
                                layoutManager.setStackFromEnd(true);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public void onItemRangeChanged(final int positionStart, final int itemCount) {
            // end is captured before the work is posted. The runnable scrolls only if no item was
            // added in between. For example, with 10 items end is 9, and an 11th item arriving
            // first makes the check 9 == 10 fail.
            final int end = adapter.getItemCount() - 1;

            Runnable runnable = null;

            // A single changed item scrolls to it like onChanged does. A larger range scrolls end
            // so that its top sits one item-height below the list top.
            if (itemCount == 1) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyItemRangeChanged(positionStart, itemCount);
                        if (end == adapter.getItemCount() - 1) {
                            messageList.scrollToPosition(end);

                            Message message = components.backend.getMessages().get(end);
                            if (message.isAttached() || message.hasLocation()) {
                                View itemView = layoutManager.findViewByPosition(end);
                                int scrollBy = itemView == null ? 0 : itemView.getHeight() / 2;
                                messageList.scrollBy(0, scrollBy);
                            }

                        }
                    }
                };
            } else {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyItemRangeChanged(positionStart, itemCount);
                        if (end == adapter.getItemCount() - 1) {
                            View itemView = layoutManager.findViewByPosition(end);
                            int offset = itemView == null ? 0 : itemView.getHeight();
                            layoutManager.scrollToPositionWithOffset(end, offset);
                        }
                    }
                };
            }
            runAfterUpdate(runnable, true);
            updatePlaceholder(false);
        }

        @Override
        public void onItemRangeInserted(final int positionStart, final int itemCount) {

            // With threads disabled, a fragment that has arguments ignores insert notifications.
            if (!MitanixController.getInstance().getThreadsEnabled() && getArguments() != null) {
                return;
            }

            scrollToItem(positionStart, itemCount);
            updatePlaceholder(false);

        }

        @Override
        public void onItemRangeRemoved(final int positionStart, final int itemCount) {

            notifyRangeRemoved(positionStart, itemCount);
            updatePlaceholder(false);
        }

        @Override
        public void onItemRangeMoved(final int fromPosition, final int toPosition, int itemCount) {

            // The moved item is also rebound, so its content reflects its new neighbours. Moves do
            // not trigger the delegate's onReady.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    adapter.notifyItemMoved(fromPosition, toPosition);
                    adapter.notifyItemChanged(toPosition);
                }
            };

            runAfterUpdate(runnable, false);
            updatePlaceholder(false);
        }
    };

    /**
     * Counts a thread as empty when it has no messages or holds one message while a placeholder is
     * recorded. For example, [placeholder] is empty, and [placeholder, reply] is not.
     */
    private boolean isThreadEmpty() {
        return components.backend.getMessages().isEmpty() || (components.backend.getMessages().size() == 1 && hasPlaceholder());
    }

    /**
     * Drives polling. Incremental and older-message fetches report here, and each path ends by
     * scheduling the loader again, unless more unread pages are still being fetched.
     */
    private final ChatManager.MessagesCallback loadCallback = new ChatManager.MessagesCallback() {

        @Override
        public void onSent() {
            // Notifications stay off while a fetch is in flight, and they are turned back on when
            // it fails or finishes.
            MitanixController.getInstance().disableNotifications();
        }

        @Override
        public void onError(MessagingApi.ApiError error) {
            if (!isUnavailable()) {
                MitanixController.getInstance().enableNotifications();
                scheduleLoader();
            }
        }

        @Override
        public void onMessages(List<Message> messages, long oldestDate, long newestDate, boolean moreData, boolean isThreadClosed ) {

            // Responses that arrive after the activity finished or after onDestroy are dropped.
            if(isUnavailable()) return;

            updatePlaceholder(false);

            if(MitanixController.getInstance().getThreadsEnabled()) {

                if(components.backend.getMessages() != null &&  components.backend.getMessages().size() > 0) {
                    String username = "";
                    // The title becomes the name on the last agent message in the list.
                    for (Message msg : components.backend.getMessages()) {
                        if(msg.sender.equals("agent")){
                            username = msg.userName;
                        }
                    }
                    if (fromThreadActivity && titleView != null && (!username.isEmpty())) {
                        titleView.setText(username);
                    }

                    // Skipped when the chat was opened from a notification. Otherwise the badge
                    // shows the unread count outside this thread.
                    if (MitanixController.getThreadUuidFromNotif() == null) {
                        int globalCount = components.backend.getMessageStore().getUnreadCount();
                        int threadUnreadCount = components.backend.getThreadStore().getUnreadMessagesFrom(threadUuid).size();
                        if (messages != null) {
                            // Example: global 6, thread 2 and 2 messages give 6 − 2 = 4. Global 1,
                            // thread 3 and 5 messages use 5 and give −4, which hides the badge.
                            // Global 6, thread 2 and 3 messages give 4.
                            if (globalCount < threadUnreadCount || messages.size() == threadUnreadCount) {
                                if (messages.size() > 0) {
                                    threadUnreadCount = messages.size();
                                    globalCount -= threadUnreadCount;
                                }
                            } else {
                                globalCount -= threadUnreadCount;
                            }
                        }
                        updateUnreadBadge(globalCount);
                    }

                    // Same rule as in onViewCreated: a last select card with disabled text input
                    // keeps its own input-bar state.
                    if(components.backend.getMessages().isEmpty() ||
                            !(components.backend.getMessages().get(components.backend.getMessages().size() - 1).isSelect() &&
                                    components.backend.getMessages().get(components.backend.getMessages().size() - 1)
                                            .structuredContent.singleCard.isTextInputDisabled)) {
                        setInputBarHidden(isThreadClosed);
                    }

                    threadClosed = isThreadClosed;

                    if (closedStateListener != null) {
                        closedStateListener.onClosedStateChanged(threadClosed);
                    }
                }
            }

            // While unread messages remain and the server reports more data, the next 20 older
            // messages are fetched back to the oldest loaded message. This callback repeats until
            // that stops, and only then does polling resume.
            if (components.backend.getMessageStore().getUnreadCount() > 0 && moreData && messages != null && !messages.isEmpty()) {

                if (MitanixController.getInstance().getThreadsEnabled()) {
                    loadOlderMessages(oldestDate, messages.get(0).date.longValue(), 20, threadUuid);
                } else {
                    loadOlderMessages(oldestDate, messages.get(0).date.longValue(), 20, null);
                }

            } else {

                // The thread is marked read only when embedded in a parent fragment, with stored
                // threads present and the view active. The callbacks ignore the outcome.
                if (!components.backend.getThreadStore().isEmpty() && getParentFragment() != null) {

                    if (components.backend.getMessageStore().getUnreadCount() > 0 && isViewActive()) {
                        components.backend.markThreadRead(threadUuid,
                                new ChatManager.ResultCallback<Boolean>() {

                                    @Override
                                    public void onResult(Boolean marked) {

                                    }

                                    @Override
                                    public void onError(MessagingApi.ApiError error) {

                                    }

                                    @Override
                                    public void onSent() {

                                    }

                                    @Override
                                    public void onQueued() {

                                    }


                                });
                    }
                }

                MitanixController.getInstance().enableNotifications();

                scheduleLoader();
            }
        }

        @Override
        public void onQueued() {
        }
    };

    /**
     * A changed cache UUID forces the placeholder to be rebuilt, even when its presence already
     * matches emptiness.
     */
    private final UuidListener uuidListener = new UuidListener() {

        @Override
        public void onUuidChanged(String uuid) {

            updatePlaceholder(true);
        }

    };

    /**
     * Used by the first page and by pull-to-refresh. It only refreshes the placeholder and
     * restarts polling, because the observer handles the list updates.
     */
    private final ChatManager.MessagesCallback refreshCallback = new ChatManager.MessagesCallback() {

        @Override
        public void onSent() {
        }

        @Override
        public void onError(MessagingApi.ApiError error) {
            if (!isUnavailable()) {
                scheduleLoader();
            }
        }

        @Override
        public void onMessages(List<Message> messages, long oldestDate, long newestDate, boolean moreData, boolean isThreadClosed) {

            if (isUnavailable()) return;

            updatePlaceholder(false);
            scheduleLoader();
        }

        @Override
        public void onQueued() {

        }
    };

    /**
     * Sends a card reply. Text that is blank after removing CR and LF characters and trimming,
     * such as "\r\n  \n", is dropped without calling the delegate.
     */
    private void sendText(String text, String structuredReplyUuid, String inReplyToUuid) {

        boolean blank = text.replaceAll("\\r|\\n", "").trim().equals("");
        if (blank) {
            return;
        }

        MitanixController.SdkDelegate delegate = MitanixController.getInstance().getDelegate();
        if (delegate != null) {
            delegate.onMessageSending();
        }

        String utf8Text = null;
        try {
            // The text is encoded with the platform default charset and decoded as UTF-8. UTF-8 is
            // a standard charset on every Java platform.
            utf8Text = new String(text.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Runs before the send, so the initiated-thread flag and placeholder removal apply to this
        // message.
        markThreadInitiated();
        components.backend.sendTextMessage(utf8Text, structuredReplyUuid, inReplyToUuid, threadUuid, sendCallback);
    }

    /**
     * A footer with translationY 0 is open, so the click closes it. Otherwise the keyboard is
     * hidden and the footer buttons are rebuilt and opened.
     */
    private final View.OnClickListener onAttachClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (getView() != null) {

                View footer = getView().findViewById(IdResources.footer);

                if (footer.getTranslationY() == 0) {
                    closeFooter(footer);
                } else {
                    hideKeyboard();
                    setupFooterButtons(getView());
                }

            }
        }
    };

    private final View.OnClickListener onCameraClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {


            // When the permission is not held yet, nothing happens here.
            // onRequestPermissionsResult replays this click after a grant.
            if (PermissionHelper.requestPermission(ChatFragment.this, PermissionHelper.PermissionType.CAMERA)) {
                Bundle extras = new Bundle();
                // The camera flow passes param 0 and returns with request code 4. The gallery flow
                // passes 1 and returns with code 2.
                extras.putInt("param", 0);

                Intent intent = new Intent(getActivity(), StartAndValidateAttachmentProvider.class);
                intent.putExtras(extras);
                startActivityWithRequest(intent, 4);

                restoreScrollPosition();
            }
        }
    };

    private final View.OnClickListener onGalleryClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Bundle extras = new Bundle();
            Intent intent = new Intent(getActivity(), StartAndValidateAttachmentProvider.class);
            extras.putInt("param", 1);
            intent.putExtras(extras);
            startActivityWithRequest(intent, 2);

            restoreScrollPosition();
        }
    };

    private final View.OnClickListener onLocationClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (PermissionHelper.requestPermission(ChatFragment.this, PermissionHelper.PermissionType.LOCATION)) {

                // Location is picked by the host app through the delegate's onChatOpened. Without
                // a delegate the click does nothing.
                if (MitanixController.getInstance().getDelegate() != null) {

                    MitanixController.getInstance().getDelegate().onChatOpened(ChatFragment.this);
                    restoreScrollPosition();
                }
            }
        }
    };

    /**
     * One click can send both the typed text and the first selected image, each as its own
     * message. Any other selected images are discarded when the selection is cleared.
     */
    private final View.OnClickListener onSendClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Bitmap bitmap = null;
            byte[] srcBytes = null;

            if (!messageField.getText().toString().replaceAll("\\r|\\n", "").trim().equals("")) {

                MitanixController.SdkDelegate delegate = MitanixController.getInstance().getDelegate();
                if (delegate != null) {
                    delegate.onMessageSending();
                }

                String utf8Text = null;
                try {
                    utf8Text = new String(messageField.getText().toString().getBytes(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The field is cleared before the send so the watcher disables the send button
                // right away.
                messageField.setText("");
                markThreadInitiated();
                components.backend.sendTextMessage(utf8Text, null, null, threadUuid, sendCallback);

                if (MitanixController.getInstance().getThreadsEnabled()) {
                    String draftKey = isNewThread ? "create_new_thread" : threadUuid;
                    components.backend.getMessageStore().clearDraft(draftKey);
                } else {
                    components.backend.getMessageStore().clearDraft();
                }
            }


            if (!pendingImages.isEmpty()) {
                Object object = pendingImages.get(0);
                boolean isPath = false;

                // A String is a file path and anything else is treated as a Uri. A failed Uri read
                // is swallowed, and the null bitmap it leaves is logged and not sent.
                if (object instanceof String) {

                    isPath = true;

                    String path = (String) object;
                    bitmap = ImageLoader.decodeFile(path);
                    srcBytes = ImageLoader.readFileBytes(path);

                } else {

                    try {
                        bitmap = ImageLoader.decodeUri(getActivity(), (Uri) object);
                        srcBytes = ImageLoader.readBytes(getActivity(), (Uri) object);

                    } catch (Exception e) {
                    }
                }

                // The selection is cleared whether or not decoding worked, so a bad pick does not
                // stay selected.
                clearPendingImages();

                if (bitmap == null) {
                    SdkLog.debug("Cannot sendMessage: No image found for path or uri: " + object);
                } else {

                    ImageData imageData = new ImageData(bitmap, srcBytes);

                    hideFooter();
                    markThreadInitiated();
                    // Uses the path itself for file picks. For a Uri, the file path is looked up
                    // through ScreenUtils.
                    components.backend.sendMessageAndGetId(imageData, isPath ? (String) object : ScreenUtils.getFilePath(getActivity(), (Uri) object), threadUuid, sendCallback);
                }
            }
        }
    };

    private final SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            String uuid = MitanixController.getInstance().getThreadsEnabled() ? threadUuid : null;
            loadThreadPage(20, uuid);
        }
    };

    /**
     * Shared by all sends. onSent pauses polling while the send is in flight. onResult and onError
     * fetch the latest messages and re-enable the loader.
     */
    private final ChatManager.SendCallback<Void> sendCallback = new ChatManager.SendCallback<Void>() {
        @Override
        public void onResult(Void result) {
            if (getActivity() != null) {
                String uuid = null;
                if (MitanixController.getInstance().getThreadsEnabled()) {
                    // After the first successful send in thread mode the thread is no longer new,
                    // so later drafts are keyed by threadUuid.
                    isNewThread = false;
                    uuid = threadUuid;
                }

                loadLatestMessages(uuid);
            }

            if (loader != null) {
                loader.enable();
            }
        }

        @Override
        public void onError(Message message, MessagingApi.ApiError error) {

            // Status -3 skips the reload. Every error still re-enables polling and is reported to
            // the delegate.
            if (error.status != -3) {

                String uuid = null;
                if (MitanixController.getInstance().getThreadsEnabled()) {
                    uuid = threadUuid;
                }

                loadLatestMessages(uuid);
            }


            if (loader != null) {
                loader.enable();
            }

            MitanixController.SdkDelegate delegate = MitanixController.getInstance().getDelegate();
            if (delegate != null) {
                delegate.onMessageReceived(error);
            }
        }


        @Override
        public void onSent() {

            if (loader != null) {
                loader.disable();
            }

            // Sending unlocks back navigation and shows a toolbar hidden via setToolbarVisible.
            backDisabled = false;
            showToolbar();
        }

        @Override
        public void onQueued() {
        }
    };

    /**
     * Slides the footer out and tints the attachment icon with the disabled color, to mark the
     * footer as closed.
     */
    void closeFooter(View footer) {

        if (getView() == null) {
            return;
        }

        ViewAnimations.slideOut(footer);
        ImageView imageView = getView().findViewById(IdResources.mitanix_attachment_image_view);
        Drawable icon = DrawableTinter.tintDrawable(getActivity(), style.attachmentIconRes, getStyle().bottomSheetIconsDisabledColor);
        imageView.setImageDrawable(icon);
    }

    void openFooter(View footer) {

        if (getView() == null) {
            return;
        }

        ViewAnimations.slideIn(footer);
        applyIconTint(getView().findViewById(IdResources.mitanix_attachment_image_view), style.attachmentIconRes);
    }

    /**
     * Returns true only if an open footer was closed, so callers can tell whether a back press was
     * consumed.
     */
    private boolean hideFooter() {

        if (getView() == null) {
            return false;
        }

        View footer = getView().findViewById(IdResources.footer);
        if (footer.getTranslationY() == 0) {
            closeFooter(footer);
            return true;
        } else {
            return false;
        }
    }

    private void sendReply(CardAction action) {

        String title = action.title;
        String uuid = action.uuid;
        String inReplyToUuid = action.inReplyToUuid;

        sendText(title, uuid, inReplyToUuid);
    }

    void sendQuickReply(CardAction action) {

        sendReply(action);
    }

    /**
     * The target, height and URL are stored before opening, so they survive rotation through the
     * saved state. Only actions of type "url" open a link, and all others are sent back as a reply
     * with the action title.
     */
    void handleAction(CardAction action, RcWebViewDialogFragment.DismissListener dismissListener) {
        target = action.target;
        webViewHeight = action.webViewHeight;
        url = action.url;
        if (action.type.equals("url")) {
            openUrl(dismissListener);
        } else {
            sendReply(action);
        }
    }

    void openLink(MessageCard card, RcWebViewDialogFragment.DismissListener dismissListener) {
        target = card.target;
        webViewHeight = card.webViewHeight;
        url = card.url;
        openUrl(dismissListener);
    }

    /**
     * A non-image first tries a VIEW intent on the plain data URL. If no app can handle it, the
     * file is downloaded with the JWT appended, and onFileDownloaded shares it. Images open
     * AttachmentActivity with the navigation bar styling.
     */
    void openAttachment(View view, Attachment attachment) {
        // The guard is cleared only in onResume, so repeated taps before leaving the screen are
        // ignored.
        if (attachmentOpening) {
            return;
        }
        attachmentOpening = true;

        if (getActivity() != null) {
            if (!attachment.isImage()) {
                String fileUrl = attachment.dataUrl + "?jwt=" + MitanixController.getInstance().getJwt();
                Uri uri = Uri.parse(attachment.dataUrl);
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(uri, attachment.contentType);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    // No app can open the file directly, download it first
                    String[] params = {fileUrl, attachment.fileName};
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(MitanixController.getInstance().getStringFromKey(getActivity(), "loading", StringResources.rc_loading));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setCancelable(false);
                    }
                    if (!getActivity().isFinishing()) {
                        progressDialog.show();
                    }
                    new FileDownloadTask(getActivity(), this).execute(params);
                }
            } else {
                Intent intent = new Intent(getActivity(), AttachmentActivity.class);
                Bundle bundle = new Bundle();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // A Typeface cannot go into a Bundle directly, so it is wrapped in a binder.
                    // Bundle.putBinder needs API 18.
                    bundle.putBinder("navigationBarTitleFont", new TypefaceBinder(style.navigationBarTitleFont));
                }
                bundle.putString("dataURL", attachment.dataUrl);
                bundle.putString("fileName", attachment.fileName);
                bundle.putInt("navigationBarTitleColor", style.navigationBarTitleColor);
                bundle.putInt("navigationBarItemTintColor", style.navigationBarItemTintColor);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    }

    void sendImage(ImageData imageData, String path) {
        markThreadInitiated();
        components.backend.sendMessageAndGetId(imageData, path, threadUuid, sendCallback);
    }

    public void setThreadFragment(ThreadsFragment fragment) {
        threadFragment = fragment;
    }

    public void onThreadUpdated(Boolean closed) {
    }

    public void setToolbarVisible(Boolean toolbarVisible) {
        this.toolbarVisible = toolbarVisible;
    }

    /**
     * A headless DataFragment tagged mitanix_internal_retained_fragment keeps the components
     * across recreation. Its data is set at once, before the transaction commits, so this instance
     * can use it right away. getActivity must be non-null here.
     */
    private void initRetainedState() {
        FragmentManager manager = getActivity().getSupportFragmentManager();

        DataFragment data = (DataFragment) manager.findFragmentByTag("mitanix_internal_retained_fragment");

        // keep the SDK components in a retained fragment

        if (data == null) {
            data = new DataFragment();
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(data, "mitanix_internal_retained_fragment");
            ft.commitAllowingStateLoss();
        }

        if (data.getData() == null) {
            data.setData(MitanixController.getInstanceFor(getActivity()).components);
        }

        components = (MitanixController.SdkComponents) data.getData();
    }

    /**
     * Tracks the send icon's current tint state, so the change animation runs only on a real
     * transition.
     */
    private boolean sendEnabled = false;

    /**
     * Runs on the UI thread. A count of 0 or less hides the badge, and above 99 it shows "99+".
     * For example, 120 displays as "99+" and 7 as "7".
     */
    void updateUnreadBadge(final int count) {
        if (unreadBadge == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (count <= 0) {
                    unreadBadge.setVisibility(View.GONE);

                } else {

                    unreadBadge.setVisibility(View.VISIBLE);

                    ScreenUtils.setBadgeSize(unreadBadge, count);
                    unreadBadge.setText(count > 99 ? "99+" : "" + count);
                }
            }
        });
    }

    /**
     * Only a dialog still present under the tag rc_web_view_dialog, with a known target, is
     * resized to the current chat height. No new dialog is created here.
     */
    private void reopenWebDialog() {
        RcWebViewDialogFragment dialog = (RcWebViewDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("rc_web_view_dialog");
        if (rootView != null && target != null) {
            if (dialog != null) {
                showWebDialog(dialog, false, null);
            }
        }
    }

    /**
     * Each icon is hidden first, then shown with its listener only when the feature is enabled.
     */
    private void bindIconClick(View root, int id, Boolean isVisible, View.OnClickListener listener) {

        View view = root.findViewById(id);

        view.setVisibility(View.GONE);

        if (isVisible) {
            view.setOnClickListener(listener);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the attachment button when no attachment feature is enabled.
     */
    private void setupAttachmentButton(View rootView) {
        View attachButton = rootView.findViewById(IdResources.mitanix_attachment_image_view);
        if (FeatureChecker.isAnyEnabled(rootView.getContext())) {
            attachButton.setOnClickListener(onAttachClick);
        } else {
            attachButton.setVisibility(View.GONE);
        }
    }

    /**
     * The gallery needs the storage permission. When it is missing, the request starts here, and a
     * grant calls this method again. The footer opens unless that permission is denied.
     */
    private void setupFooterButtons(View rootView) {

        boolean galleryEnabled = FeatureChecker.isGalleryEnabled()
                && PermissionHelper.requestPermission(this, PermissionHelper.PermissionType.WRITE_EXTERNAL_STORAGE);
        boolean cameraEnabled = FeatureChecker.isCameraEnabled(rootView.getContext());
        boolean locationEnabled = FeatureChecker.isMapsSdkAvailable(rootView.getContext());

        bindIconClick(rootView, IdResources.open_gallery_fab, galleryEnabled, onGalleryClick);
        bindIconClick(rootView, IdResources.gallery_image_view, galleryEnabled, onGalleryClick);
        bindIconClick(rootView, IdResources.photo_camera_image_view, cameraEnabled, onCameraClick);
        bindIconClick(rootView, IdResources.my_location_image_view, locationEnabled, onLocationClick);

        if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_DENIED) {
            openFooter(rootView.findViewById(IdResources.footer));
        }

        setFooterHeight(rootView, galleryEnabled);
    }

    /**
     * A send icon color of -2 means the app's color resource named
     * mitanix_send_button_enabled_color is used if it exists, with a default tint otherwise. Any
     * other value is used directly as the tint.
     */
    private void applySendIconTint(ImageView imageView, int iconRes) {

        Drawable icon = null;
        
        if (getStyle().sendButtonIconColor == -2) {
            
            int colorResId = getResources().getIdentifier("mitanix_send_button_enabled_color", "color", getContext().getPackageName());
            if (colorResId != 0) {
                icon = DrawableTinter.tintDrawableWithColorRes(imageView.getContext(), iconRes, colorResId);
            } else {
                icon = DrawableTinter.getTintedBackground(imageView.getContext(), iconRes);
            }
        } else {
            icon = DrawableTinter.tintDrawable(imageView.getContext(), iconRes, getStyle().sendButtonIconColor);
        }

        imageView.setImageDrawable(icon);
    }

    /**
     * Uses the same -2 rule for footer icons, with mitanix_bottom_sheet_icons_enabled_color as the
     * resource name.
     */
    private void applyIconTint(ImageView imageView, int iconRes) {

        Drawable icon = null;

        if (getStyle().bottomSheetIconsColor == -2) {
            
            int colorResId = getResources().getIdentifier("mitanix_bottom_sheet_icons_enabled_color", "color", getContext().getPackageName());
            if (colorResId != 0) {
                icon = DrawableTinter.tintDrawableWithColorRes(imageView.getContext(), iconRes, colorResId);
            } else {
                icon = DrawableTinter.getTintedBackground(imageView.getContext(), iconRes);
            }
        } else {
            icon = DrawableTinter.tintDrawable(imageView.getContext(), iconRes, getStyle().bottomSheetIconsColor);
        }

        imageView.setImageDrawable(icon);
    }

    /**
     * When the screen becomes active, the footer is closed. The list stays pinned to the bottom if
     * the last message was visible, and the stack-from-end rule from onViewCreated is applied
     * again.
     */
    public void setScreenActive(boolean active) {

        if (active) {

            hideFooter();
            if (layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                messageList.scrollToPosition(adapter.getItemCount() - 1);
            }
            if (adapter.getItemCount() > 0) {
                View firstView = layoutManager.getChildAt(0);

                if (firstView != null && !layoutManager.getStackFromEnd() && (firstView.getY() != messageList.getPaddingTop())) {
                    layoutManager.setStackFromEnd(true);

                } else {
                    layoutManager.setStackFromEnd(false);
                }
            }
        }
    }

    /**
     * Hiding the bar also dismisses the keyboard and the footer, so neither stays open for a
     * closed thread.
     */
    void setInputBarHidden(boolean hidden) {

        if (hidden) {
            hideKeyboard();
            hideFooter();
        }

        inputBar.setVisibility((hidden ? View.GONE : View.VISIBLE));
    }

    /**
     * With the gallery, the footer holds a horizontal image strip at the mitanix_footer_height
     * dimension. Without it, the footer is only as tall as the attachment selector row.
     */
    private void setFooterHeight(View rootView, boolean isVisible) {

        View slidingView = rootView.findViewById(IdResources.footer);
        ViewGroup.LayoutParams params = slidingView.getLayoutParams();
        int height;

        if (isVisible) {

            initGalleryList();

            galleryList.setNestedScrollingEnabled(true);
            galleryList.setHasFixedSize(true);
            disableItemAnimator();

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            galleryList.setLayoutManager(layoutManager);
            height = getContext().getResources().getDimensionPixelSize(R.dimen.mitanix_footer_height);

        } else {

            height = rootView.findViewById(IdResources.attachment_selector).getLayoutParams().height;
        }

        params.height = height;
        slidingView.setLayoutParams(params);
    }


    private void cancelLoader() {
        loader.cancel();
    }

    private void scheduleLoader() {

        if (loader != null) {
            loader.schedule();
        }
    }

    /**
     * Only the "webview" and "current" targets are sized here, and webViewHeight must not be null.
     * Hosted full-screen, the height is the screen minus status and navigation bars. "tall" keeps
     * 75% and "compact" 50%. For example, 1920 − 72 − 144 = 1704 gives 1278 or 852.
     */
    private void showWebDialog(RcWebViewDialogFragment webViewDialog, boolean isNewRequest, RcWebViewDialogFragment.DismissListener dismissListener) {

        if (target.equals("webview") || target.equals("current")) {

            int height = chatViewHeight;

            int defaultHeight = ScreenUtils.getScreenHeight(getActivity());
            int statusBarHeight = ScreenUtils.getStatusBarHeight(getActivity());
            int navBarHeight = ScreenUtils.getNavigationBarHeight(getActivity(), true);

            if (MitanixController.getInstance().getThreadsEnabled() && fromThreadActivity
                    || !MitanixController.getInstance().getThreadsEnabled() && getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment") != null) {
                height = defaultHeight - statusBarHeight - navBarHeight;
            }
            if (webViewHeight.equals("tall")) {
                height = (int) (height * 0.75);
            } else if (webViewHeight.equals("compact")) {
                height = (int) (height * 0.5);
            }

            // Given an existing dialog, only its height changes. Otherwise a new dialog is built
            // from the stored URL and shown.
            if (webViewDialog != null) {
                webViewDialog.setContentHeight(height);
            } else {

                this.webViewDialog = new RcWebViewDialogFragment();

                Bundle args = new Bundle();
                args.putString("url", url);
                args.putInt("contentViewHeight", height);
                this.webViewDialog.setArguments(args);

                this.webViewDialog.showDialog(style, getActivity().getSupportFragmentManager(), isNewRequest, webViewHeight, url, dismissListener);
            }
        }
    }

    void clearWebViewDialog() {
        webViewDialog = null;
    }

    /**
     * Other targets go to an ACTION_VIEW intent. When no app handles the URL, a hint is logged.
     */
    private void openUrl(RcWebViewDialogFragment.DismissListener dismissListener) {

        if ("webview".equals(target) || "current".equals(target)) {
            hideKeyboard();
            showWebDialog(null, true, dismissListener);
        } else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException anfe) {
                SdkLog.debug("Please configure your deeplink (AndroidManifest)");
            }
        }
    }

    /**
     * The first call creates the loader, with an adapter callback and a selection listener. Later
     * calls only reload the images.
     */
    void initGalleryList() {

        if (galleryLoader == null) {
            this.galleryLoader = new GalleryLoaderCallbacks(this, new GalleryLoaderCallbacks.AdapterCallback() {
                @Override
                public void onAdapterCreated(CursorAdapter galleryAdapter) {
                    if (getView() == null) {
                        return;
                    }
                    if (galleryList.getAdapter() == null) {
                        galleryList.setAdapter(galleryAdapter);
                    } else {
                        galleryList.getAdapter().notifyDataSetChanged();
                    }
                }
            });
            this.galleryLoader.setSelectionListener(new GalleryAdapter.OnImageSelectedListener() {
                @Override
                public void onItemSelected(Object image) {
                    // Selecting an item already selected is a no-op, so pendingImages has no
                    // duplicates.
                    if (pendingImages.contains(image)) {
                        return;
                    }
                    pendingImages.add(image);
                    updateSendButton();
                }

                @Override
                public void onItemToggled(Object image, boolean keepButtonState) {
                    pendingImages.remove(image);
                    // keepButtonState lets the caller deselect without updating the send button.
                    if (!keepButtonState) {
                        updateSendButton();
                    }
                }
            });
        } else {
            galleryLoader.reload();
        }
    }

    /**
     * Clears both the local list and the gallery's visual selection, then recomputes the send
     * button.
     */
    void clearPendingImages() {
        pendingImages.clear();
        galleryLoader.clearSelection();
        updateSendButton();
    }

    /**
     * The button is enabled when images are pending or text is present. Typing "a" from empty
     * animates it on, and deleting back to empty with no images animates it off. Repeated edits
     * change nothing.
     */
    void updateSendButton() {
        if (getView() == null) {
            return;
        }

        int length = messageField.getText().length();
        View sendButton = getView().findViewById(IdResources.mitanix_send_button);
        final ImageView sendImage = getView().findViewById(IdResources.mitanix_send_button_image_view);
        Runnable runnable;

        if (pendingImages.size() > 0) {
            if (!sendEnabled) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        applySendIconTint(sendImage, R.drawable.mitanix_send_button);
                    }
                };
                ViewAnimations.animateChange(sendButton, runnable);
                sendEnabled = true;
            }
        } else if (pendingImages.size() == 0) {
            if (length <= 0) {
                if (sendEnabled) {
                    ViewAnimations.animateChange(sendButton, new Runnable() {
                        @Override
                        public void run() {
                            sendImage.setImageDrawable(DrawableTinter.tintDrawable(sendImage.getContext(), R.drawable.mitanix_send_button, getStyle().sendButtonDisabledColor));
                        }
                    });
                    sendEnabled = false;
                }
            } else if (!sendEnabled) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        applySendIconTint(sendImage, R.drawable.mitanix_send_button);
                    }
                };
                ViewAnimations.animateChange(sendButton, runnable);
                sendEnabled = true;
            }
        }

        sendButton.setEnabled(sendEnabled);
    }

    /**
     * A background color of -2 leaves the list background as it is. The send icon starts with the
     * disabled tint, and the input field background must be a GradientDrawable.
     */
    void applyStyle() {
        int backgroundColor = style.backgroundColor;
        if (backgroundColor != -2) {
            messageList.setBackgroundColor(backgroundColor);
        }

        View rootView = getView();
        if (rootView != null) {
            inputBar.setBackgroundColor(style.inputBarBackgroundColor);

            ImageView sendImage = rootView.findViewById(IdResources.mitanix_send_button_image_view);
            sendImage.setContentDescription(MitanixController.getInstance().getStringFromKey(getActivity(), "send_message_image", StringResources.rc_send_message_image));
            sendImage.setImageDrawable(DrawableTinter.tintDrawable(sendImage.getContext(), R.drawable.mitanix_send_button, getStyle().sendButtonDisabledColor));

            EditText field = rootView.findViewById(IdResources.mitanix_message_field);
            GradientDrawable background = (GradientDrawable) field.getBackground();
            background.setColor(style.inputBarBackgroundColor);
            field.setBackground(background);
            field.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.messageFieldTextSize);

            rootView.findViewById(IdResources.attachment_selector).setBackgroundColor(style.inputBarBackgroundColor);

            ImageView attachmentImage = getView().findViewById(IdResources.mitanix_attachment_image_view);
            attachmentImage.setContentDescription(MitanixController.getInstance().getStringFromKey(getActivity(), "select_attachment_img", StringResources.rc_select_attachment_img));

            ImageView galleryImage = getView().findViewById(IdResources.gallery_image_view);
            ImageView cameraImage = getView().findViewById(IdResources.photo_camera_image_view);
            ImageView locationImage = getView().findViewById(IdResources.my_location_image_view);
            galleryImage.setContentDescription(MitanixController.getInstance().getStringFromKey(getActivity(), "select_from_album_img", StringResources.rc_select_from_album_img));
            cameraImage.setContentDescription(MitanixController.getInstance().getStringFromKey(getActivity(), "select_from_camera_img", StringResources.rc_select_from_camera_img));
            locationImage.setContentDescription(MitanixController.getInstance().getStringFromKey(getActivity(), "select_from_map_img", StringResources.rc_select_from_map_img));

            applyIconTint(galleryImage, R.drawable.ic_photo_white);

            attachmentImage.setImageDrawable(DrawableTinter.tintDrawable(getActivity(), style.attachmentIconRes, style.bottomSheetIconsDisabledColor));
            cameraImage.setImageDrawable(DrawableTinter.tintDrawable(rootView.getContext(), R.drawable.ic_photo_camera_white, style.bottomSheetIconsDisabledColor));
            locationImage.setImageDrawable(DrawableTinter.tintDrawable(rootView.getContext(), R.drawable.ic_my_location_white, style.bottomSheetIconsDisabledColor));
        }
    }

    /**
     * True once onDestroy cleared components or the activity is gone or finishing. Async callbacks
     * check this before touching the UI.
     */
    private boolean isUnavailable() {
        return components == null || getActivity() == null || getActivity().isFinishing();
    }

    /**
     * The footer counts as open when its translationY is exactly 0. Without a view, both this
     * method and isFooterHidden return false.
     */
    private boolean isFooterOpen() {

        View rootView = getView();
        if (rootView == null) {
            return false;
        }

        return getView().findViewById(IdResources.footer).getTranslationY() == 0;
    }

    boolean isFooterHidden() {

        View rootView = getView();
        if (rootView == null) {
            return false;
        }

        return getView().findViewById(IdResources.footer).getTranslationY() != 0;
    }

    /**
     * Inside a parent fragment, both this fragment and the parent must be resumed and
     * user-visible.
     */
    boolean isViewActive() {
        Fragment parent = getParentFragment();
        boolean resumed;
        boolean visible;
        if (parent == null) {
            resumed = isResumed();
            visible = getUserVisibleHint();
        } else {
            resumed = isResumed() && getParentFragment().isResumed();
            visible = getUserVisibleHint() && getParentFragment().getUserVisibleHint();
        }
        return visible && resumed;
    }

    /**
     * Relies on the thread store's recorded system message, not on the list contents.
     */
    private boolean hasPlaceholder() {
        return components.backend.getThreadStore().getSystemMessage() != null;
    }

    private void notifyAdapterChanged() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Takes the placeholder out of both the store pages and the live list, but only when it is the
     * thread's only content and remove is true.
     */
    private void removePlaceholder(boolean remove) {
        if (isThreadEmpty() && remove) {
            Message placeholder = components.backend.getThreadStore().getSystemMessage();
            if (placeholder != null && components.backend.getMessages().contains(placeholder)) {
                components.backend.getThreadStore().removeMessageFromPages(placeholder);
                components.backend.getMessages().remove(placeholder);
            }
        }
    }

    // Shows a system message while the thread has no messages, removes it otherwise
    private void updatePlaceholder(boolean force) {
        // Nothing changes when emptiness already matches placeholder presence, unless force is
        // set, or before the backend is initialized.
        boolean empty = isThreadEmpty();
        if (empty == hasPlaceholder() && !force) {
            return;
        }
        if (!components.backend.isInitialized()) {
            return;
        }

        Message placeholder = components.backend.getThreadStore().getSystemMessage();
        int position = components.backend.getThreadStore().getSystemMessagePosition();

        // Any old placeholder is removed first, so at most one exists at a time.
        if (placeholder != null) {
            components.backend.getThreadStore().removeMessageFromPages(placeholder);
            placeholder = null;
            notifyAdapterChanged();
            notifyRangeRemoved(position, 0);
        }

        // A placeholder is added only for an empty thread with placeholder text available. It is a
        // "system" message that carries the current closed flag and is appended at the end.
        if (empty && components.backend.getCacheStore().getPlaceholderText() != null) {
            placeholder = new Message(threadUuid, threadClosed.booleanValue(), components.backend.getCacheStore().getPlaceholderText(), null, null, null, "system");
            components.backend.getThreadStore().appendMessage(placeholder);
            position = components.backend.getMessages().size() - 1;
            notifyAdapterChanged();
            scrollToItem(position, 0);
        }

        // Records the new placeholder, or null, and its position, so the next call can find and
        // remove it.
        components.backend.getThreadStore().setSystemMessage(placeholder, position);
    }

    /**
     * The thread list is told to insert a new thread only while it is user-visible. The thread
     * activity's list is found by tag, and otherwise the static threadFragment is used.
     */
    private void notifyThreadListener() {

        ThreadsFragment listener;
        if (fromThreadActivity) {
            listener = (ThreadsFragment) getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_thread_fragment");
            if (listener != null && !listener.getUserVisibleHint()) return;
        } else {
            listener = threadFragment;
            if (listener != null && !listener.getUserVisibleHint()) return;
        }
        if (listener != null) listener.insertNewThread(isNewThread);
    }

    private void restoreScrollPosition() {

        if (scrollPosition != null) {
            layoutManager.onRestoreInstanceState(scrollPosition);
            scrollPosition = null;
        }
    }

    /**
     * With back disabled and only the placeholder shown, handleBackPress runs, so the keyboard and
     * footer close while the screen stays. Otherwise an activity-hosted chat fragment is removed,
     * or the back stack is popped.
     */
    private void handleBack() {


        if (backDisabled && components.backend.getMessages().size() == 1 && hasPlaceholder()) {
            handleBackPress();
            return;
        }

        if (getActivity() != null) {
            hideKeyboard();
            ChatFragment fragment = (ChatFragment) getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");

            if (fragment != null) {
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commit();

            } else {
                getActivity().getSupportFragmentManager().popBackStack();
            }

            notifyThreadListener();
        }
    }

    /**
     * Returns true when the back press was consumed. In thread mode with the footer closed, the
     * fragment removes itself and hides the custom toolbar, except in the back-disabled
     * placeholder case. Otherwise back only closes an open footer.
     */
    public boolean handleBackPress() {
        if (MitanixController.getInstance().getThreadsEnabled() && !isFooterOpen()) {
            hideKeyboard();
            hideFooter();
            if (backDisabled && components.backend.getMessages().size() == 1 && hasPlaceholder()) {
                return false;
            }
            if (getActivity() != null) {
                if (getActivity().findViewById(IdResources.rc_custom_toolbar) != null) {
                    getActivity().findViewById(IdResources.rc_custom_toolbar).setVisibility(View.GONE);
                }
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.remove(this);
                ft.commit();
                notifyThreadListener();
            }
            return true;
        }
        return hideFooter();
    }

    /**
     * Only an embedded thread-mode chat whose toolbar was hidden shows it and wires both back
     * targets to handleBack.
     */
    private void showToolbar() {

        if (MitanixController.getInstance().getThreadsEnabled() && !fromThreadActivity) {
            if (!toolbarVisible) {
                toolbarVisible = true;
                getActivity().findViewById(IdResources.toolbar_fragment).setVisibility(View.VISIBLE);

                if (backView != null) {
                    backView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleBack();
                        }
                    });
                }

                if (titleView != null) {
                    titleView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleBack();
                        }
                    });
                }
            }
        }
    }

    private void hideKeyboard() {

        if (getView() == null) {
            return;
        }

        if (messageField != null) {
            InputMethodManager imm = (InputMethodManager) messageField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
        }
    }

    /**
     * The scroll position is saved only when the last message is not visible, so a chat at the
     * bottom reopens at the bottom.
     */
    @Override
    public void onSaveInstanceState(Bundle args) {
        super.onSaveInstanceState(args);

        args.putString("url", url);
        args.putString("target", target);
        args.putString("webViewHeight", webViewHeight);
        args.putInt("chatViewHeight", chatViewHeight);
        args.putInt("chatViewHeightPortrait", chatViewHeightPortrait);
        args.putInt("chatViewHeightLandscape", chatViewHeightLandscape);

        if (layoutManager != null && adapter != null) {
            if (layoutManager.findLastVisibleItemPosition() != adapter.getItemCount() - 1) {
                args.putParcelable("mitanix_chat_scroll_position", layoutManager.onSaveInstanceState());
            }
        }
    }

    void loadThreadPage(int count, String threadUuid) {

        components.backend.fetchEarlierMessages(count, threadUuid, refreshCallback);
    }

    /**
     * Uses loadCallback, so every incremental fetch ends by rescheduling the poller.
     */
    private void loadLatestMessages(String threadUuid) {
        components.backend.fetchIncrementalMessages(20, threadUuid, loadCallback);
    }

    /**
     * RecyclerView rejects adapter notifications during layout, so the callback is posted when
     * layout is in progress. When load is true, the delegate's onReady fires first. Each call
     * cancels the pending mark-read and starts a new 500 ms delay, so a burst of updates marks the
     * thread read once.
     */
    private void runAfterUpdate(final Runnable action, final boolean load) {

        Runnable callback = new Runnable() {
            @Override
            public void run() {

                if (isUnavailable()) return;

                MitanixController.SdkDelegate delegate = MitanixController.getInstance().getDelegate();
                if (load && delegate != null) delegate.onReady();

                action.run();

                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }

                if (pendingRunnable != null) {
                    handler.removeCallbacks(pendingRunnable);
                }

                pendingRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (getView() == null) return;

                        if (isViewActive() && components.backend.getMessageStore().getUnreadCount() > 0) {
                            components.backend.markThreadRead(threadUuid);
                        }

                        pendingRunnable = null;
                    }
                };

                int markReadDelay = 500;
                handler.postDelayed(pendingRunnable, markReadDelay);
            }
        };

        if (messageList.isComputingLayout()) {
            new Handler(Looper.getMainLooper()).post(callback);
        } else {
            getActivity().runOnUiThread(callback);
        }
    }

    private void notifyRangeRemoved(final int start, final int count) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                adapter.notifyItemRangeRemoved(start, count);
            }
        };

        runAfterUpdate(runnable, false);
    }

    /**
     * The target position is clamped to the last index. For example, start 8 and count 1 in 9
     * items gives 9, clamped to 8. A count of 0 from updatePlaceholder takes the range branch.
     */
    private void scrollToItem(final int start, final int itemCount) {

        int end = start + itemCount;
        int lastPosition = adapter.getItemCount() - 1;
        end = (end > lastPosition) ? lastPosition : end;

        Runnable runnable = null;

        if(itemCount == 1) {
            final int scrollPos = end;

            runnable = new Runnable() {
                @Override
                public void run() {
                    adapter.notifyItemInserted(start);

                    // When the chat is not active, it still jumps to the newest item, so the chat
                    // opens at the bottom later.
                    if (!isViewActive()) {
                        messageList.scrollToPosition(adapter.getItemCount() - 1);
                        return;
                    }

                    if (scrollPos == adapter.getItemCount() - 1) {
                        messageList.scrollToPosition(scrollPos);

                        Message message = components.backend.getMessages().get(scrollPos);
                        if (message.isAttached() || message.hasLocation()) {
                            View itemView = layoutManager.findViewByPosition(scrollPos);
                            int scrollBy = itemView == null ? 0 : itemView.getHeight() / 2;
                            messageList.scrollBy(0, scrollBy);
                        }
                    }
                }
            };
        } else {
            final int scrollPos = end;
            runnable = new Runnable() {
                @Override
                public void run() {
                    adapter.notifyItemRangeInserted(start, itemCount);

                    if (scrollPos == adapter.getItemCount() - 1) {
                        View itemView = layoutManager.findViewByPosition(scrollPos);
                        int offset = itemView == null ? 0 : itemView.getHeight();
                        layoutManager.scrollToPositionWithOffset(scrollPos, offset);
                    }
                }
            };
        }
        runAfterUpdate(runnable, true);
    }

    void loadOlderMessages(long fromDate, long toDate, int count, String threadUuid) {

        components.backend.fetchMessages(count, fromDate, toDate, threadUuid, loadCallback);
    }

    void loadMessages(int count, String threadUuid) {

        components.backend.fetchIncrementalMessages(count, threadUuid, refreshCallback);
    }

    /**
     * When nested, the parent fragment starts the activity, so the result goes to the parent's
     * onActivityResult with this request code.
     */
    private void startActivityWithRequest(Intent intent, int request) {

        if (getParentFragment() != null) {
            getParentFragment().startActivityForResult(intent, request);
        } else {
            startActivityForResult(intent, request);
        }
    }

    // Flags in the user info whether the thread was started from the create thread button
    protected void markThreadInitiated() {
        if (!MitanixController.getInstance().getThreadsEnabled()) {
            return;
        }

        // A new thread drops its placeholder just before its first message is sent.
        removePlaceholder(isNewThread.booleanValue());

        // Without the initiated flag, a stale identity_initiated_thread entry is removed, so only
        // the first message after the create button carries it.
        if (!initiatedThread) {
            if (MitanixController.getInstance().getMessageContextInfo() != null && MitanixController.getInstance().getMessageContextInfo().has("identity_initiated_thread")
                    && MitanixController.getInstance().getMessageContextInfo().optBoolean("identity_initiated_thread")) {
                MitanixController.getInstance().getMessageContextInfo().remove("identity_initiated_thread");
            }
            return;
        }

        try {
            if (MitanixController.getInstance().getMessageContextInfo() != null) {
                MitanixController.getInstance().getMessageContextInfo().put("identity_initiated_thread", true);
            } else {
                JSONObject userInfo = new JSONObject();
                userInfo.put("identity_initiated_thread", true);
                MitanixController.getInstance().setMessageContextInfo(userInfo);
            }
            // Cleared after the flag is set. The next send then takes the branch above and removes
            // the flag again.
            initiatedThread = false;
        } catch (JSONException e) {
        }
    }

    /**
     * Asks the media store for the file path in the _data column. When the query returns nothing
     * or the path is null, the Uri's own path is used.
     */
    private String getImagePath(Uri contentUri) {
        String[] projection = {"_id", "_data"};
        Cursor cursor = MediaStore.Images.Media.query(getActivity().getContentResolver(), contentUri, projection);
        if (cursor == null) {
            return contentUri.getPath();
        }
        if (cursor.getCount() <= 0) {
            cursor.close();
            return contentUri.getPath();
        }
        cursor.moveToFirst();
        String realPath = cursor.getString(cursor.getColumnIndex(projection[1]));
        cursor.close();
        return realPath == null ? contentUri.getPath() : realPath;
    }

    /**
     * Turns off change animations on the gallery strip, so rebinding a selected item redraws in
     * place instead of cross-fading.
     */
    void disableItemAnimator() {
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) galleryList.getItemAnimator();
        if (itemAnimator != null) {
            itemAnimator.setSupportsChangeAnimations(false);
        }
    }

    /**
     * Resizes a still-open web dialog when the configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        reopenWebDialog();
    }
}
