/*
 * Shows the conversation summaries held in the shared backend component as a list, and opens a
 * chat fragment in this screen's parent container when a row is picked, when the create button is
 * pressed, or automatically after the first load. onCreate obtains the retained SDK components and
 * builds a refresh timer. onViewCreated wires the views, merges the style and builds the adapter
 * over backend.getThreads(). onResume loads threads when the timer has expired. Each load replaces
 * the backend list and rebuilds the unread and open index lists, which drive auto-opening and the
 * create button's visibility. Every chat fragment is added under the tag
 * "mitanix_activity_chat_fragment", and any earlier one with that tag is removed first or, in
 * createNewThreadChat, causes nothing to be added.
 */
package com.mitanix.dimelosdk.main;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.obbera.dsi.orangemobile.R;
import app.resources.IdResources;
import app.resources.StringResources;
import app.chat.pages.ConversationSummary;
import app.chat.pages.Message;
import app.utils.DataFragment;

import com.mitanix.dimelosdk.utilities.DelayedAction;
import com.mitanix.dimelosdk.utilities.ScreenUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Screen listing the conversation threads and opening a chat fragment for the chosen one.
 * onDestroy decrements activeInstances through releaseInstance.
 */
public class ThreadsFragment extends ThemeFragment implements MitanixController.ThreadClickListener {
   /**
    * Static and atomic, so one count is shared by every instance and can be changed from any
    * thread.
    */
   public static final AtomicInteger activeInstances = new AtomicInteger(0);
   /**
    * Position in backend.getThreads() of the thread last opened through openThread. -1 means none,
    * and insertNewThread resets it to -1 after updating that row once.
    */
   private int selectedIndex = -1;
   private FloatingActionButton createThreadButton;
   /**
    * Boxed so null means "not set". openThread and createNewThreadChat treat null as true, while
    * openNewThread passes the value straight to setToolbarVisible.
    */
   private Boolean chatToolbarVisible;
   /**
    * Taken from the "threadUuidFromNotif" argument. While it is set, the adapter is attached 400
    * ms late, and onResume opens the matching thread and clears it once that thread is found.
    */
   private String pendingThreadUuid;
   private RecyclerView recyclerView;
   private LinearLayoutManager layoutManager;
   private ThreadsAdapter threadsAdapter;
   private View threadsLayout;
   /**
    * Comes from the retained DataFragment. It is null after onDestroy, and the load callbacks
    * check for that before touching the list.
    */
   private MitanixController.SdkComponents components;
   /**
    * Created once in onCreate. onPause schedules it, each load result cancels it, and onResume
    * loads only when it reports isExpired.
    */
   private DelayedAction refreshTimer;
   /**
    * UUID of the thread for which the backend session was last cleared. openThread compares it
    * with currentThreadUuid to avoid clearing the session when the same thread is reopened.
    */
   private String selectedThreadUuid;
   /**
    * Id of the view group the chat fragment is added to. View.NO_ID stops every open method from
    * adding a chat.
    */
   private int containerId;
   private ChatFragment chatFragment;
   private View progressSpinner;
   /**
    * Scroll state saved in onPause and consumed once by restoreScrollPosition in onResume.
    */
   private Parcelable scrollState;
   private View rootView;
   /**
    * Maximum chat height last passed to the adapter. The portrait and landscape values below cache
    * measured results, and 0 means not measured yet.
    */
   private int chatViewHeight;
   private int chatViewHeightPortrait;
   private int chatViewHeightLandscape;
   /**
    * Positions in backend.getThreads() whose unreadCount is above 0. loadThreads replaces this
    * list with a new empty one at the start of every load.
    */
   private List<Integer> unreadIndices;
   /**
    * Positions of threads that are not closed. Its size is compared with getMaxParallelOpenThreads
    * to decide whether the create button shows.
    */
   private ArrayList<Integer> openIndices = new ArrayList<>();
   private boolean fromThreadActivity;
   /**
    * False until a thread is opened or created, or a non-empty load completes. While false, a load
    * result may open a chat automatically. Once true, an empty result only pauses the timer.
    */
   private boolean threadsLoadedFlag = false;
   private String currentThreadUuid;
   private SwipeRefreshLayout swipeRefresh;

   // The SDK components are kept in a retained fragment so they survive configuration changes
   private void obtainRetainedComponents() {
      // The retained fragment is looked up by a fixed tag, so a recreated screen finds the same
      // holder instead of making a new one.
      FragmentManager fragmentManager = this.getActivity().getSupportFragmentManager();
      Fragment storedFragment = fragmentManager.findFragmentByTag("mitanix_threads_internal_retained_fragment");
      DataFragment dataFragment;
      if (storedFragment == null) {
         dataFragment = new DataFragment();
         FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
         fragmentTransaction.add(dataFragment, "mitanix_threads_internal_retained_fragment");
         // The holder is used directly in this call, so it need not be attached yet.
         // commitAllowingStateLoss lets the add go through even after the activity state was
         // saved.
         fragmentTransaction.commitAllowingStateLoss();
      } else {
         dataFragment = (DataFragment)storedFragment;
      }

      // Only the first time is the controller's components object stored, so later instances reuse
      // the same object across recreation.
      if (dataFragment.getData() == null) {
         dataFragment.setData(MitanixController.getInstanceFor(this.getActivity()).components);
      }

      this.components = (MitanixController.SdkComponents)dataFragment.getData();
   }

   /**
    * Drives the swipe indicator: it is turned on before the fetch, and both the result and the
    * error path turn it off.
    */
   private void refreshThreads() {
      this.swipeRefresh.setRefreshing(true);
      this.loadThreads(new ChatManager.ThreadsCallback() {
         public void onThreads(List<ConversationSummary> result) {
            ThreadsFragment.this.swipeRefresh.setRefreshing(false);
         }

         public void onError(MessagingApi.ApiError error) {
            ThreadsFragment.this.swipeRefresh.setRefreshing(false);
         }

         public void onSent() {
         }

         public void onQueued() {
         }
      });
   }

   /**
    * The saved state is applied once and then cleared, so a second resume without a new pause
    * keeps the current position.
    */
   private void restoreScrollPosition() {
      if (this.scrollState != null) {
         this.layoutManager.onRestoreInstanceState(this.scrollState);
         this.scrollState = null;
      }

   }

   private void pauseTimer() {
      if (this.refreshTimer != null) {
         this.refreshTimer.cancel();
      }

   }

   private void resumeTimer() {
      if (this.refreshTimer != null) {
         this.refreshTimer.schedule();
      }

   }

   private void releaseInstance() {
      activeInstances.decrementAndGet();
   }

   /**
    * Copies this screen's style into the chat fragment's style. Each open method calls it right
    * after committing the transaction that adds the chat.
    */
   private void attachChatFragment(ChatFragment chatFragment) {
      chatFragment.getStyle().mergeFrom(this.getStyle());
   }

   /**
    * Does nothing once onDestroy has cleared components. The spinner appears only when
    * the cached list is non-null and empty, so refreshing a filled list shows no spinner.
    */
   private void loadThreads(final ChatManager.ThreadsCallback callback) {
      // Once onDestroy has cleared components, the call returns without fetching and without
      // notifying callback.
      if (this.components != null) {
         if (this.progressSpinner != null && this.components.backend.getThreads() != null && this.components.backend.getThreads().size() == 0) {
            this.progressSpinner.setVisibility(View.VISIBLE);
         }

         // A fresh list is made before the fetch so the callback fills it from empty. openIndices,
         // by contrast, is cleared only in the non-empty branch.
         this.unreadIndices = new ArrayList<>();
         // The caller's callback is forwarded first on every path, so refreshThreads and onResume
         // react before this screen updates its own list.
         this.components.backend.fetchThreads(new ChatManager.ThreadsCallback() {
            public void onThreads(List<ConversationSummary> result) {
               if (callback != null) {
                  callback.onThreads(result);
               }

               // The spinner is hidden on every result, empty or not.
               ThreadsFragment.this.progressSpinner.setVisibility(View.GONE);
               // components may have been cleared by onDestroy while the fetch was pending. In
               // that case only the spinner and the timer are touched.
               if (ThreadsFragment.this.components != null) {
                  // An empty result never changes the backend list. Before the first load
                  // completes, a visible screen starts a new chat at once. createNewThreadChat
                  // then sets threadsLoadedFlag, so later empty results only pause the timer.
                  if (result.size() == 0) {
                     if (ThreadsFragment.this.threadsLoadedFlag) {
                        ThreadsFragment.this.pauseTimer();
                        return;
                     }

                     if (ThreadsFragment.this.isViewActive()) {
                        ThreadsFragment.this.createNewThreadChat(true);
                     }
                  } else {
                     // The backend list is replaced by the result. The valid local thread is
                     // inserted into result itself, so the adapter later receives the same list.
                     // For example, two server threads plus a valid local thread give three
                     // entries, with the local one at position 0.
                     ThreadsFragment.this.components.backend.getThreads().clear();
                     if (ThreadsFragment.this.components.backend.getCacheStore().getLocalThread().isValid()) {
                        result.add(0, ThreadsFragment.this.components.backend.getCacheStore().getLocalThread());
                     }

                     ThreadsFragment.this.components.backend.getThreads().addAll(result);
                     ThreadsFragment.this.openIndices.clear();
                     // Positions come from indexOf on the rebuilt backend list, which returns the
                     // first equal entry.
                     Iterator<ConversationSummary> resultIterator = ThreadsFragment.this.components.backend.getThreads().iterator();

                     while(resultIterator.hasNext()) {
                        ConversationSummary conversationSummary = resultIterator.next();
                        if (conversationSummary.unreadCount > 0) {
                           ThreadsFragment.this.unreadIndices.add(ThreadsFragment.this.components.backend.getThreads().indexOf(conversationSummary));
                        }

                        if (!conversationSummary.closed) {
                           ThreadsFragment.this.openIndices.add(ThreadsFragment.this.components.backend.getThreads().indexOf(conversationSummary));
                        }
                     }

                     // After the first load, the create button and the list are refreshed
                     // directly.
                     if (ThreadsFragment.this.threadsLoadedFlag) {
                        ThreadsFragment.this.updateFabVisibility(result);
                        ThreadsFragment.this.threadsAdapter.updateThreads(result);
                     } else {
                        // The first load on a visible screen auto-opens a chat. It opens the first
                        // unread thread, or the only open thread when exactly one is open. For
                        // example, unreadIndices of [2, 4] opens position 2. After an auto-open,
                        // the list refresh is posted 400 ms later on the main looper.
                        if (ThreadsFragment.this.isViewActive()) {
                           if (ThreadsFragment.this.unreadIndices.size() > 0) {
                              ThreadsFragment.this.onThreadClicked(ThreadsFragment.this.unreadIndices.get(0), true);
                              (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                                 public void run() {
                                    ThreadsFragment.this.updateFabVisibility(result);
                                    ThreadsFragment.this.threadsAdapter.updateThreads(result);
                                 }
                              }, 400);
                           } else if (ThreadsFragment.this.openIndices.size() == 1) {
                              ThreadsFragment.this.onThreadClicked(ThreadsFragment.this.openIndices.get(0), true);
                              (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                                 public void run() {
                                    ThreadsFragment.this.updateFabVisibility(result);
                                    ThreadsFragment.this.threadsAdapter.updateThreads(result);
                                 }
                              }, 400);
                           } else {
                              ThreadsFragment.this.updateFabVisibility(result);
                              ThreadsFragment.this.threadsAdapter.updateThreads(result);
                           }
                        } else {
                           ThreadsFragment.this.updateFabVisibility(result);
                           ThreadsFragment.this.threadsAdapter.updateThreads(result);
                        }

                        // Set after the first non-empty load even when the screen was not visible,
                        // so later loads never auto-open.
                        ThreadsFragment.this.threadsLoadedFlag = true;
                     }
                  }
               }

               // Each completed load cancels the timer. onPause schedules it again.
               ThreadsFragment.this.pauseTimer();
            }

            // On failure the create button is evaluated against the cached list, which keeps the
            // data from the last successful load.
            public void onError(MessagingApi.ApiError error) {
               if (callback != null) {
                  callback.onError(error);
               }

               ThreadsFragment.this.progressSpinner.setVisibility(View.GONE);
               if (ThreadsFragment.this.components != null) {
                  ThreadsFragment.this.updateFabVisibility(ThreadsFragment.this.components.backend.getThreads());
               }
               ThreadsFragment.this.pauseTimer();
            }

            // Queued and sent events only pass through to the caller and change nothing here.
            public void onQueued() {
               if (callback != null) {
                  callback.onQueued();
               }

            }

            public void onSent() {
               if (callback != null) {
                  callback.onSent();
               }

            }
         });
      }

   }

   /**
    * The button is hidden when the list is empty. Otherwise it shows only while the open threads
    * number fewer than getMaxParallelOpenThreads. For example, with a maximum of 3, two open threads
    * show it and three hide it.
    */
   private void updateFabVisibility(final List<ConversationSummary> result) {
      // Posted to the UI thread, so openIndices and the maximum are read when the runnable runs,
      // not when it is posted.
      if (this.createThreadButton != null && this.getActivity() != null) {
         this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
               if (result.isEmpty()) {
                  ThreadsFragment.this.createThreadButton.setVisibility(View.GONE);
               } else {
                  int visibility;
                  if (ThreadsFragment.this.openIndices.size() < ThreadsFragment.this.components.api.getMaxParallelOpenThreads()) {
                     visibility = View.VISIBLE;
                  } else {
                     visibility = View.GONE;
                  }

                  ThreadsFragment.this.createThreadButton.setVisibility(visibility);
               }

            }
         });
      }

   }

   /**
    * Starts a chat for a brand new thread. The animated flag becomes the chat's user-visible hint,
    * and fromCreateButton is passed on in the arguments.
    */
   private void openNewThread(boolean animated, boolean fromCreateButton) {
      if (this.isAdded() && this.getView() != null) {
         this.threadsLoadedFlag = true;
         // The chat is placed in the same container that holds this screen's view.
         ViewGroup container = (ViewGroup)this.getView().getParent();
         this.containerId = container.getId();
         // Without a container id the chat fragment cannot be placed, so nothing happens.
         if (this.containerId != View.NO_ID) {
            // Any chat already under the shared tag is removed in its own committed transaction
            // before the new one is added, so the tag keeps pointing at one fragment.
            ChatFragment existingChatFragment = (ChatFragment)this.getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
            if (existingChatFragment != null) {
               FragmentTransaction fragmentTransaction = this.getActivity().getSupportFragmentManager().beginTransaction();
               fragmentTransaction.remove(existingChatFragment);
               fragmentTransaction.commit();
            }

            ChatFragment newChatFragment = MitanixController.getInstance().createChatScreen();
            if (!this.fromThreadActivity) {
               newChatFragment.setThreadFragment(this);
            }

            // A fresh random UUID names the new thread. The same value goes to backend.logout, to
            // the controller and to the arguments.
            this.currentThreadUuid = UUID.randomUUID().toString();
            Bundle params = new Bundle();
            if (this.currentThreadUuid != null && this.currentThreadUuid.length() > 0) {
               params.putString("threadUuid", this.currentThreadUuid);
            }

            this.components.backend.logout(this.currentThreadUuid);
            newChatFragment.setToolbarVisible(this.chatToolbarVisible);
            MitanixController.getInstance().setThreadUuid(this.currentThreadUuid);
            params.putBoolean("isNewThread", true);
            params.putInt("localUnreadCount", 0);
            // The loop adds each thread's unreadCount in its update clause. For example, counts of
            // 2, 0 and 3 give 5.
            int globalUnreadCount = 0;

            ConversationSummary thread;
            for(Iterator<ConversationSummary> threadsIterator = this.components.backend.getThreads().iterator(); threadsIterator.hasNext(); globalUnreadCount += thread.unreadCount) {
               thread = threadsIterator.next();
            }

            params.putInt("globalUnreadCount", globalUnreadCount);
            params.putBoolean("backDisabled", false);
            params.putBoolean("fromThreadActivity", this.fromThreadActivity);
            params.putBoolean("fromCreateThreadButton", fromCreateButton);
            // The title string is looked up by name at runtime. getIdentifier returns 0 when the
            // app defines no such string, and then no title argument is set.
            int identifier = this.getResources().getIdentifier("mitanix_toolbar_title", "string", this.getActivity().getPackageName());
            if (identifier != 0) {
               params.putString("title", this.getString(identifier));
            }

            newChatFragment.setArguments(params);
            newChatFragment.setUserVisibleHint(animated);
            FragmentTransaction fragmentTransaction = this.getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(this.containerId, newChatFragment, "mitanix_activity_chat_fragment");
            fragmentTransaction.commit();
            this.attachChatFragment(newChatFragment);
         }
      }

   }

   /**
    * The chat height limit is half the height in landscape and a third in portrait. The first
    * branch uses the measured root view. Its results are cached per orientation, and 0 means not
    * measured yet.
    */
   private void updateLayoutForOrientation(int orientation) {
      int availableHeight = ScreenUtils.getScreenHeight(this.getActivity());
      int navigationBarHeight = ScreenUtils.getNavigationBarHeight(this.getActivity());
      int statusBarHeight = ScreenUtils.getStatusBarHeight(this.getActivity(), false);
      // The fixed-fraction branch below is taken when threads are enabled and the screen comes
      // from the thread activity, or when threads are disabled and a fragment tagged
      // "mitanix_activity_thread_fragment" exists. Every other case measures the root view.
      if ((!MitanixController.getInstance().getThreadsEnabled() || !this.fromThreadActivity) && (MitanixController.getInstance().getThreadsEnabled() || this.getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_thread_fragment") == null)) {
         if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (this.chatViewHeightLandscape == 0) {
               // Measuring is posted so that it runs after layout, when getMeasuredHeight is set.
               // The early return means the adapter gets its height only when the post runs. For
               // example, a measured root of 1200 px gives 600 in landscape.
               this.rootView.post(new Runnable() {
                  public void run() {
                     ThreadsFragment.this.chatViewHeightLandscape = ThreadsFragment.this.rootView.getMeasuredHeight() / 2;
                     ThreadsFragment.this.chatViewHeight = ThreadsFragment.this.chatViewHeightLandscape;
                     ThreadsFragment.this.threadsAdapter.setMaxHeight(ThreadsFragment.this.chatViewHeight);
                     ThreadsFragment.this.recyclerView.setItemAnimator(null);
                  }
               });
               return;
            }

            this.chatViewHeight = this.chatViewHeightLandscape;
            this.threadsAdapter.setMaxHeight(this.chatViewHeightLandscape);
         } else {
            if (this.chatViewHeightPortrait == 0) {
               this.rootView.post(new Runnable() {
                  public void run() {
                     // For example, a measured root of 1200 px gives 400 in portrait.
                     ThreadsFragment.this.chatViewHeightPortrait = ThreadsFragment.this.rootView.getMeasuredHeight() / 3;
                     ThreadsFragment.this.chatViewHeight = ThreadsFragment.this.chatViewHeightPortrait;
                     ThreadsFragment.this.threadsAdapter.setMaxHeight(ThreadsFragment.this.chatViewHeight);
                     ThreadsFragment.this.recyclerView.setItemAnimator(null);
                  }
               });
               return;
            }

            this.chatViewHeight = this.chatViewHeightPortrait;
            this.threadsAdapter.setMaxHeight(this.chatViewHeightPortrait);
         }
      } else {
         // Uses the screen height minus the system bars. For example, 1920 − 96 − 72 = 1752 gives
         // 584 in portrait and 876 in landscape. This result is not cached.
         this.chatViewHeight = (availableHeight - navigationBarHeight - statusBarHeight) / (orientation == Configuration.ORIENTATION_LANDSCAPE ? 2 : 3);
         this.threadsAdapter.setMaxHeight(this.chatViewHeight);
      }

      this.recyclerView.setItemAnimator(null);
   }

   /**
    * True only when isResumed() and getUserVisibleHint() both hold on this fragment and, if
    * getParentFragment() is non-null, on it as well.
    */
   boolean isViewActive() {
      boolean isVisible = true;
      boolean visible;
      boolean resumed;
      if (this.getParentFragment() == null) {
         resumed = this.isResumed();
         visible = this.getUserVisibleHint();
      } else {
         resumed = this.isResumed() && this.getParentFragment().isResumed();
         visible = this.getUserVisibleHint() && this.getParentFragment().getUserVisibleHint();
      }

      if (!visible || !resumed) {
         isVisible = false;
      }

      return isVisible;
   }

   /**
    * Starts a load without a callback, so only this screen reacts to the result.
    */
   void reloadThreads() {
      this.loadThreads(null);
   }

   void applyBackgroundColor() {
      // A value of -2 leaves the layout's own background untouched.
      if (this.style.threadsListBackgroundColor != -2) {
         this.threadsLayout.setBackgroundColor(this.style.threadsListBackgroundColor);
      }

   }

   @Override
   public View onCreateView(LayoutInflater layoutInflater, ViewGroup parentViewGroup, Bundle savedInstance) {
      // The delegate is told of an update each time the view is created, and again in
      // onViewCreated.
      MitanixController.SdkDelegate delegate = MitanixController.getInstance().getDelegate();
      if (delegate != null) {
         delegate.onUpdated(MitanixController.getInstance());
      }

      // A retained instance keeps its fields across configuration changes, and onCreate and
      // onDestroy are not called again on rotation.
      this.setRetainInstance(true);
      this.rootView = layoutInflater.inflate(R.layout.rc_threads_list_fragment, parentViewGroup, false);
      return this.rootView;
   }

   @Override
   public void onThreadClicked(int position, boolean animate) {
      if (this.isAdded() && this.getView() != null) {
         // position indexes backend.getThreads(), which is the same list the adapter shows.
         this.openThread(this.components.backend.getThreads().get(position), animate);
      }

   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      Bundle arguments = this.getArguments();
      if (arguments != null) {
         this.fromThreadActivity = arguments.getBoolean("fromThreadActivity");
         this.pendingThreadUuid = arguments.getString("threadUuidFromNotif");
      }

      // The activity's custom toolbar, when present, is hidden while this list is shown.
      if (this.getActivity().findViewById(IdResources.rc_custom_toolbar) != null) {
         this.getActivity().findViewById(IdResources.rc_custom_toolbar).setVisibility(View.GONE);
      }

      MitanixController.SdkDelegate delegate = MitanixController.getInstance().getDelegate();
      if (delegate != null) {
         delegate.onUpdated(MitanixController.getInstance());
      }

      this.createThreadButton = view.findViewById(IdResources.create_thread_button);
      this.progressSpinner = view.findViewById(IdResources.progress_spinner);
      this.threadsLayout = view.findViewById(IdResources.threads_layout);
      this.swipeRefresh = view.findViewById(IdResources.swipe_refresh_layout);
      // Connectivity is updated before MessagingApi.enabled is read. When messaging is disabled,
      // the indicator is stopped at once and nothing is fetched.
      this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
         public void onRefresh() {
            ThreadsFragment.this.components.api.updateConnectivity();
            if (MessagingApi.enabled) {
               ThreadsFragment.this.refreshThreads();
            } else {
               ThreadsFragment.this.swipeRefresh.setRefreshing(false);
            }

         }
      });
      this.recyclerView = view.findViewById(IdResources.threads_list);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this.getActivity());
      this.recyclerView.setLayoutManager(this.layoutManager);
      // Index lists are built from the cached list so the create button can be evaluated before
      // the first fetch returns.
      if (this.components.backend.getThreads().size() > 0) {
         this.unreadIndices = new ArrayList<>();
         Iterator<ConversationSummary> conversationSummaryIterator = this.components.backend.getThreads().iterator();

         while(conversationSummaryIterator.hasNext()) {
            ConversationSummary conversationSummary = conversationSummaryIterator.next();
            if (conversationSummary.unreadCount > 0) {
               this.unreadIndices.add(this.components.backend.getThreads().indexOf(conversationSummary));
            }

            if (!conversationSummary.closed) {
               this.openIndices.add(this.components.backend.getThreads().indexOf(conversationSummary));
            }
         }
      }

      // Restores the scroll position saved by onSaveInstanceState under the same key.
      if (savedInstanceState != null) {
         Parcelable savedState = savedInstanceState.getParcelable("mitanix_threads_scroll_position");
         if (savedState != null) {
            this.layoutManager.onRestoreInstanceState(savedState);
         }
      }

      Runnable callback = new Runnable() {
         public void run() {
            ThreadsFragment.this.applyBackgroundColor();
         }
      };
      // A defaults object is loaded from resources and combined with the existing style in both
      // directions, then written back into this.style. The callback applies the list background
      // whenever the style runs it.
      if (this.style != null) {
         ThemeFragment.StyleConfig defaultStyle = new ThemeFragment.StyleConfig(callback);
         defaultStyle.loadDefaults(this.getContext(), this.getResources());
         defaultStyle.mergeFrom(this.style);
         this.style.mergeFrom(defaultStyle);
         this.style.setCallback(callback);
         this.style.runCallback();
      } else {
         this.style = new ThemeFragment.StyleConfig(callback);
         this.style.loadDefaults(this.getContext(), this.getResources());
      }

      this.swipeRefresh.setColorSchemeResources(this.style.bubbleColors);
      // From API 21 the view's own tint setter is used. Older versions go through ViewCompat.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
         this.createThreadButton.setBackgroundTintList(ColorStateList.valueOf(this.style.createNewThreadBackgroundColor));
      } else {
         ViewCompat.setBackgroundTintList(this.createThreadButton, ColorStateList.valueOf(this.style.createNewThreadBackgroundColor));
      }

      // When the configured icon resource does not exist, the bundled start icon is used instead.
      try {
         this.createThreadButton.setImageResource(this.style.startIconRes);
      } catch (Resources.NotFoundException ex) {
         this.createThreadButton.setImageResource(R.drawable.rc_start);
      }

      this.createThreadButton.setColorFilter(this.style.createNewThreadImageColor);
      this.threadsAdapter = new ThreadsAdapter(this.components.backend.getThreads(), this, this.style);
      // When a thread is pending from a notification, the adapter is attached 400 ms later on the
      // main looper.
      if (this.pendingThreadUuid == null || this.pendingThreadUuid.isEmpty()) {
         this.recyclerView.setAdapter(this.threadsAdapter);
      } else {
         (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            public void run() {
               ThreadsFragment.this.recyclerView.setAdapter(ThreadsFragment.this.threadsAdapter);
            }
         }, 400);
      }

      this.recyclerView.setItemAnimator(null);
      this.progressSpinner = view.findViewById(IdResources.progress_spinner);
      this.components.api.updateConnectivity();
      // The spinner shows only when the API is enabled and nothing is cached yet.
      if (MessagingApi.enabled && this.components.backend.getThreads() != null && this.components.backend.getThreads().size() == 0) {
         this.progressSpinner.setVisibility(View.VISIBLE);
      }

      // A click opens a new thread, animated only when the fragment is resumed.
      this.createThreadButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
            ThreadsFragment.this.openNewThread(ThreadsFragment.this.isResumed(), true);
         }
      });
   }

   /**
    * Opens an existing thread, replacing any chat under the shared tag.
    */
   public void openThread(ConversationSummary thread, boolean animated) {
      if (this.isAdded() && this.getView() != null) {
         this.threadsLoadedFlag = true;
         // From the thread activity the fixed thread_container id is used. Otherwise the chat goes
         // in this view's parent.
         this.containerId = this.fromThreadActivity ? IdResources.thread_container : ((ViewGroup)this.getView().getParent()).getId();
         if (this.containerId != View.NO_ID) {
            this.swipeRefresh.setRefreshing(false);
            // The position is kept so that insertNewThread can later update this row.
            this.selectedIndex = this.components.backend.getThreads().indexOf(thread);
            this.currentThreadUuid = thread.uuid;
            // The backend session is cleared only when the chosen thread differs from the one last
            // selected, so reopening the same thread keeps it.
            if (this.selectedThreadUuid == null || !this.selectedThreadUuid.equals(this.currentThreadUuid)) {
               this.components.backend.clearSession();
               this.selectedThreadUuid = this.currentThreadUuid;
            }

            ChatFragment existingChatFragment = (ChatFragment)this.getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
            if (existingChatFragment != null) {
               FragmentTransaction fragmentTransaction = this.getActivity().getSupportFragmentManager().beginTransaction();
               fragmentTransaction.remove(existingChatFragment);
               fragmentTransaction.commit();
            }

            ChatFragment newChatFragment = MitanixController.getInstance().createChatScreen();
            if (!this.fromThreadActivity) {
               newChatFragment.setThreadFragment(this);
            }

            MitanixController.getInstance().setThreadUuid(this.currentThreadUuid);
            Bundle params = new Bundle();
            int globalUnreadCount = 0;

            ConversationSummary summary;
            for(Iterator<ConversationSummary> summaryIterator = this.components.backend.getThreads().iterator(); summaryIterator.hasNext(); globalUnreadCount += summary.unreadCount) {
               summary = summaryIterator.next();
            }

            params.putInt("globalUnreadCount", globalUnreadCount);
            params.putInt("localUnreadCount", thread.unreadCount);
            params.putBoolean("backDisabled", false);
            // A missing or empty agent name is replaced by the waiting-for-agent string.
            String title = thread.agentName;
            if (title == null || title.length() <= 0) {
               title = this.getActivity().getString(StringResources.rc_waiting_for_agent);
            }

            params.putString("title", title);
            params.putBoolean("threadClosed", thread.closed);
            params.putBoolean("fromThreadActivity", this.fromThreadActivity);
            if (this.currentThreadUuid != null && this.currentThreadUuid.length() > 0) {
               params.putString("threadUuid", this.currentThreadUuid);
            }

            newChatFragment.setArguments(params);
            newChatFragment.setUserVisibleHint(animated);
            Boolean toolbarVisible = this.chatToolbarVisible;
            if (toolbarVisible != null) {
               newChatFragment.setToolbarVisible(toolbarVisible);
            } else {
               newChatFragment.setToolbarVisible(true);
            }

            FragmentTransaction fragmentTransaction = this.getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(this.containerId, newChatFragment, "mitanix_activity_chat_fragment");
            fragmentTransaction.commit();
            this.attachChatFragment(newChatFragment);
         }
      }

   }

   /**
    * Reflects the newest backend message in the list, either as a new first row or as an update to
    * the selected row.
    */
   public void insertNewThread(Boolean isNewThread) {
      // Nothing happens without messages. Only the last message is used.
      if (this.components.backend.getMessages().size() != 0) {
         this.progressSpinner.setVisibility(View.GONE);
         Message message = this.components.backend.getMessages().get(this.components.backend.getMessages().size() - 1);
         String agentName = this.components.backend.getLastAgentName(this.currentThreadUuid);
         // The system message is compared with equals and never produces a row.
         Boolean isSystemMessage = message.equals(this.components.backend.getThreadStore().getSystemMessage());
         if (message != null && !isSystemMessage && this.threadsAdapter != null) {
            // Preview text is the message text, else a pin for a location, else the first
            // attachment's emoji, else empty.
            String messageText = "";
            if (message.text != null && message.text.length() > 0) {
               messageText = message.text;
            } else if (message.hasLocation()) {
               messageText = "📍";
            } else if (message.isAttached()) {
               messageText = message.attachments.getAttachments().get(0).getEmoji();
            }

            // For a new thread, a summary is inserted as row 0. Otherwise the row at selectedIndex
            // is updated in place. selectedIndex is then reset to -1 so that update applies only
            // once. With no selection, no row changes.
            if (isNewThread) {
               // The new summary starts with unreadCount 0 and is shown at the top, and the list
               // scrolls to it.
               ConversationSummary newThread = new ConversationSummary(message.threadUuid, message.sender, messageText, message.date, agentName, 0);
               this.components.backend.getThreads().add(0, newThread);
               this.threadsAdapter.notifyItemInserted(0);
               this.recyclerView.setItemAnimator(null);
               this.layoutManager.scrollToPosition(0);
            } else if (this.selectedIndex != -1) {
               ConversationSummary summary = this.components.backend.getThreads().get(this.selectedIndex);
               summary.unreadCount = 0;
               summary.lastMessageSender = message.sender;
               summary.lastMessageAt = message.date;
               summary.agentName = agentName;
               summary.lastMessageText = messageText;
               this.components.backend.getThreads().set(this.selectedIndex, summary);
               this.threadsAdapter.notifyItemChanged(this.selectedIndex);
               this.recyclerView.setItemAnimator(null);
               this.selectedIndex = -1;
            }

            // When the list holds a single thread, it becomes the selected one, so opening it
            // later does not clear the session.
            if (this.components.backend.getThreads().size() == 1) {
               this.selectedThreadUuid = message.threadUuid;
            }

            // reloadThreads runs loadThreads synchronously up to the fetch, which replaces
            // unreadIndices with an empty list. The loop below fills that new list from the
            // current backend list before the fetch returns.
            this.reloadThreads();
            if (!this.components.backend.getThreads().isEmpty()) {
               this.openIndices.clear();
               Iterator<ConversationSummary> conversationSummaryIterator = this.components.backend.getThreads().iterator();

               while(conversationSummaryIterator.hasNext()) {
                  ConversationSummary conversationSummary = conversationSummaryIterator.next();
                  if (conversationSummary.unreadCount > 0) {
                     this.unreadIndices.add(this.components.backend.getThreads().indexOf(conversationSummary));
                  }

                  if (!conversationSummary.closed) {
                     this.openIndices.add(this.components.backend.getThreads().indexOf(conversationSummary));
                  }
               }
            }

            this.updateFabVisibility(this.components.backend.getThreads());
         }
      }

   }

   public void setChatToolbarVisible(Boolean chatToolbarVisible) {
      this.chatToolbarVisible = chatToolbarVisible;
   }

   /**
    * Registers with the controller while shown and unregisters while hidden.
    */
   @Override
   public void onHiddenChanged(boolean hidden) {
      super.onHiddenChanged(hidden);
      if (hidden) {
         MitanixController.getInstance().removeThreadScreen(this);
      } else {
         MitanixController.getInstance().addThreadScreen(this);
      }

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The retained components must be obtained first, because every load reads
      // components. The timer is created only once. When fired, it reloads a visible screen
      // and pauses itself otherwise.
      super.onCreate(savedInstanceState);
      this.obtainRetainedComponents();
      if (this.refreshTimer == null) {
         // The timer is created only once.
         this.refreshTimer = new DelayedAction(new Runnable() {
            public void run() {
               // A detached screen unregisters itself from the controller before the visibility
               // check.
               if (ThreadsFragment.this.getActivity() == null) {
                  MitanixController.getInstance().removeThreadScreen(ThreadsFragment.this);
               }

               if (ThreadsFragment.this.isViewActive()) {
                  ThreadsFragment.this.reloadThreads();
               } else {
                  ThreadsFragment.this.pauseTimer();
               }

            }
         });
      }

      // Heights saved by onSaveInstanceState are restored here. A missing value reads as 0,
      // which makes updateLayoutForOrientation measure again.
      if (savedInstanceState != null) {
         this.chatViewHeight = savedInstanceState.getInt("chatViewHeight", 0);
         this.chatViewHeightPortrait = savedInstanceState.getInt("chatViewHeightPortrait", 0);
         this.chatViewHeightLandscape = savedInstanceState.getInt("chatViewHeightLandscape", 0);
      }

   }

   public void setCurrentThreadUuid(String uuid) {
      this.currentThreadUuid = uuid;
   }

   @Override
   public void onDestroy() {
      // The delegate is told the session changed before this screen drops its state.
      MitanixController.SdkDelegate delegate = MitanixController.getInstance().getDelegate();
      if (delegate != null) {
         delegate.onSessionChanged(MitanixController.getInstance());
      }

      this.releaseInstance();
      this.pendingThreadUuid = null;
      // Clearing components makes pending load callbacks skip list updates, and later loads do
      // nothing.
      this.components = null;
      this.refreshTimer = null;
      super.onDestroy();
   }

   public void updateChatViewHeight(int orientation) {
      this.updateLayoutForOrientation(orientation);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Scroll state is saved only when the last row is not visible. For example, with 10 rows and
      // row 9 visible, nothing is saved and the list opens at its default position.
      if (this.layoutManager != null && this.threadsAdapter != null && this.layoutManager.findLastVisibleItemPosition() != this.threadsAdapter.getItemCount() - 1) {
         outState.putParcelable("mitanix_threads_scroll_position", this.layoutManager.onSaveInstanceState());
      }

      // All three heights are always saved, so onCreate can restore them.
      outState.putInt("chatViewHeight", this.chatViewHeight);
      outState.putInt("chatViewHeightPortrait", this.chatViewHeightPortrait);
      outState.putInt("chatViewHeightLandscape", this.chatViewHeightLandscape);
   }

   @Override
   public void onDestroyView() {
      // Unregisters from the controller, then detaches the adapter before the view is dropped.
      if (MitanixController.getInstance() != null) {
         MitanixController.getInstance().removeThreadScreen(this);
      }

      this.recyclerView.setAdapter(null);
      this.recyclerView = null;
      this.chatFragment = null;
      super.onDestroyView();
   }

   @Override
   public void onDetach() {
      super.onDetach();
      MitanixController.getInstance().removeThreadScreen(this);
   }

   @Override
   public void onPause() {
      if (this.getActivity() != null) {
         // The receiver is disabled while paused. onResume enables it again.
         MitanixController.getInstance().disableReceiver(this.getActivity().getApplicationContext());
      }

      // Scheduled on pause, so by a later resume the timer may report expired and trigger a load.
      this.resumeTimer();
      MitanixController.getInstance().removeThreadScreen(this);
      // Scroll state and the backend timeline are saved on each pause.
      this.scrollState = this.layoutManager.onSaveInstanceState();
      this.components.backend.saveTimeline();
      super.onPause();
   }

   @Override
   public void onResume() {
      super.onResume();
      // Chat height is recomputed for the current orientation on every resume.
      this.updateLayoutForOrientation(this.getResources().getConfiguration().orientation);
      if (this.getActivity() != null) {
         MitanixController.getInstance().enableReceiver(this.getActivity().getApplicationContext());
      }

      MitanixController.getInstance().addThreadScreen(this);
      // Threads are loaded only when the timer has expired. The callback opens the thread pending
      // from a notification once it appears in the result. If it is not found, the UUID stays set
      // for a later resume.
      if (this.refreshTimer.isExpired()) {
         this.loadThreads(new ChatManager.ThreadsCallback() {
            public void onThreads(List<ConversationSummary> result) {
               if (ThreadsFragment.this.pendingThreadUuid != null) {
                  ConversationSummary thread = ThreadsFragment.this.components.backend.findThread(ThreadsFragment.this.pendingThreadUuid, result);
                  if (thread != null) {
                     ThreadsFragment.this.openThread(thread, true);
                     ThreadsFragment.this.pendingThreadUuid = null;
                  }
               }

            }

            public void onError(MessagingApi.ApiError error) {
            }

            public void onSent() {
            }

            public void onQueued() {
            }
         });
      }

      this.restoreScrollPosition();
   }

   /**
    * Opens a new-thread chat only when no chat exists under the shared tag. This differs from
    * openNewThread, which removes an existing one.
    */
   public void createNewThreadChat(boolean animate) {
      if (this.isAdded() && this.getView() != null) {
         this.threadsLoadedFlag = true;
         this.selectedIndex = -1;
         this.chatFragment = (ChatFragment)this.getActivity().getSupportFragmentManager().findFragmentByTag("mitanix_activity_chat_fragment");
         ViewGroup container = (ViewGroup)this.getView().getParent();
         this.containerId = container.getId();
         if (this.chatFragment == null && this.containerId != View.NO_ID) {
            this.currentThreadUuid = UUID.randomUUID().toString();
            this.components.backend.logout(this.currentThreadUuid);
            this.chatFragment = MitanixController.getInstance().createChatScreen();
            MitanixController.getInstance().setThreadUuid(this.currentThreadUuid);
            Bundle params = new Bundle();
            int globalUnreadCount = 0;

            ConversationSummary summary;
            for(Iterator<ConversationSummary> summaryIterator = this.components.backend.getThreads().iterator(); summaryIterator.hasNext(); globalUnreadCount += summary.unreadCount) {
               summary = summaryIterator.next();
            }

            params.putInt("localUnreadCount", 0);
            params.putInt("globalUnreadCount", globalUnreadCount);
            // Unlike the other open paths, back is disabled for this chat.
            params.putBoolean("backDisabled", true);
            params.putString("threadUuid", this.currentThreadUuid);
            params.putBoolean("isNewThread", true);
            params.putBoolean("fromThreadActivity", this.fromThreadActivity);
            int identifier = this.getResources().getIdentifier("mitanix_toolbar_title", "string", this.getActivity().getPackageName());
            if (identifier != 0) {
               params.putString("title", this.getString(identifier));
            }

            this.chatFragment.setArguments(params);
            // The toolbar visibility is applied before onThreadUpdated. Afterwards the toolbar is
            // set to hidden.
            if (this.chatToolbarVisible == null) {
               this.chatFragment.setToolbarVisible(true);
            } else {
               this.chatFragment.setToolbarVisible(this.chatToolbarVisible);
            }

            this.chatFragment.onThreadUpdated(true);
            this.chatFragment.setToolbarVisible(false);
            this.chatFragment.setUserVisibleHint(animate);
            if (!this.fromThreadActivity) {
               this.chatFragment.setThreadFragment(this);
            }

            FragmentTransaction fragmentTransaction = this.getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(this.containerId, this.chatFragment, "mitanix_activity_chat_fragment");
            fragmentTransaction.commit();
            // The action bar title is shown when the bool resource is missing or true, and hidden
            // when it is false.
            identifier = this.getResources().getIdentifier("mitanix_toolbar_display_title", "bool", this.getActivity().getPackageName());
            if (identifier == 0 || this.getResources().getBoolean(identifier)) {
               if (((AppCompatActivity)this.getActivity()).getSupportActionBar() != null) {
                  ((AppCompatActivity)this.getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
               }
            } else {
               ((AppCompatActivity)this.getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
            }

            this.attachChatFragment(this.chatFragment);
         }
      }

   }
}
