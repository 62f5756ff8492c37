/*
 * The main screen of a chat client. It shows a starting screen, a welcome screen or a pager of
 * conversations, depending on the session's state, and it sends typed text to the focused
 * conversation. onCreate binds the views and registers session listeners. mainSessionListener
 * rebuilds the pager adapter whenever the set of conversations changes, and it focuses the
 * conversation remembered in pendingJoin once that conversation appears. Conversation ids come
 * from launch intents, saved state, preferences or URI fragments; URI data waits in
 * pendingIntentDataQueue until the activity is started and the session is established. Server
 * actions are enqueued on the session's transport, and their callbacks reach the views through
 * runOnUiThread or View.post.
 */
package com.bradevio.client.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.bradevio.client.android.BradevioApplication;
import com.bradevio.client.android.R;
import com.bradevio.client.android.SessionService;
import com.bradevio.client.android.adapters.ConversationPagerAdapter;
import com.bradevio.client.android.fragments.ConfirmInviteFragment;
import com.bradevio.client.android.fragments.ConversationListFragment;
import com.bradevio.client.android.fragments.ConversationMessagesFragment;
import com.bradevio.client.android.ui.ConversationTitleStrip;
import com.bradevio.client.model.ActivityStatusListener;
import com.bradevio.client.model.AudienceQueue;
import com.bradevio.client.model.Channel;
import com.bradevio.client.model.Conversation;
import com.bradevio.client.model.Dialogue;
import com.bradevio.client.model.Session;
import com.bradevio.client.model.SessionListener;
import com.bradevio.client.model.SimpleAckListener;
import com.bradevio.client.model.User;
import com.bradevio.client.transport.AckListener;
import com.bradevio.client.transport.Action;
import com.bradevio.client.transport.Event;
import com.bradevio.client.transport.actions.DescribeAccess;
import com.bradevio.client.transport.actions.JoinChannel;
import com.bradevio.client.transport.actions.SendMessage;
import com.bradevio.client.transport.actions.VerifyIdentity;
import com.bradevio.client.transport.events.AccessFound;
import com.bradevio.client.transport.events.Error;
import com.bradevio.client.transport.events.IdentityUpdated;
import com.bradevio.client.transport.payloads.BradevioTextMessage;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as the ConversationProvider through getCurrentConversation, and it receives clicks from
 * the conversation list fragment.
 */
public class MainActivity extends FragmentActivity implements ConversationProvider, ConversationListFragment.ConversationListListener {

  private static final String TAG = "BradevioMainActivity";

  /**
   * Also used when starting the settings screen, so that returning from either screen runs the
   * same session check in onActivityResult.
   */
  private static final int REQUEST_LOGIN = 0;
  private static final int REQUEST_CONVERSATIONS = 1;

  /**
   * Both listeners are installed from outside through their setters. They are kept here so that a
   * replacement can unregister the previous one and onDestroy can remove the last one.
   */
  private ActivityStatusListener conversationMenuButtonListener;
  private SessionListener conversationMenuButtonSessionListener;

  private ConversationPagerAdapter conversationPagerAdapter;
  private ProgressDialog progressDialog;
  private ColorStateList themeButtonColors;
  private EditText sendMessageText;
  private View sendMessageBar;
  private View channelSuspended;
  private View welcomeLayout;
  private View pagerLayout;
  private ViewAnimator viewAnimator;
  private ViewPager viewPager;
  private ConversationTitleStrip titleStrip;
  private Button sendButton;
  private ProgressBar queueProgressBar;
  private FrameLayout conversationListFrame;
  
  /**
   * Id of a conversation to focus as soon as it shows up in the session. It is set by onCreate,
   * focusConversation and joinWithAccessKey, and focusPending clears it once the pager has moved
   * there.
   */
  private Conversation.WrappedId pendingJoin;
  private Session session;
  /**
   * Read by SendMessageAckListener so that late acknowledgements leave the views of a destroyed
   * activity alone.
   */
  private boolean destroyed = false;
  /**
   * True only between onStart and onStop; queueIntentData defers URI handling while it is false.
   */
  private boolean started = false;
  /**
   * Created on the thread that builds the activity, so the delayed runnables posted to it run on
   * the UI thread.
   */
  private Handler handler = new Handler();

  /**
   * Last measured height difference. It starts at 0, and the keyboard check below reacts only when
   * the difference changes.
   */
  private int previousHeightDiff;

  /**
   * URI data waiting for a started activity and an established session. It is drained in FIFO
   * order by processQueuedIntentData.
   */
  private Queue<Uri> pendingIntentDataQueue = new LinkedList<Uri>();

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // The key written here is the same one getSavedIdToFocus reads back after a recreation.
    Conversation currentConversation = getCurrentConversation();
    if (currentConversation != null)
      outState.putString("focusedConversation", currentConversation.getWrappedId().toString());
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    Log.i(TAG, "onCreate(...)");

    // Starts the service only on a fresh launch, not when the activity is recreated from saved
    // state.
    if (savedInstanceState == null)
      startService(new Intent(this, SessionService.class));

    session = ((BradevioApplication) getApplication()).getSession();

    // the saved state is not used if the session is not established
    Bundle myState = savedInstanceState;
    if (!session.isEstablished())
      myState = null;

    // With a null bundle the fragment manager starts empty instead of restoring the pager's
    // fragments for a session that is not live.
    super.onCreate(myState);

    setContentView(R.layout.main_activity);

    welcomeLayout = findViewById(R.id.main_welcomeLayout);
    pagerLayout = findViewById(R.id.main_pagerLayout);

    viewAnimator = (ViewAnimator) findViewById(R.id.main_viewAnimator);

    conversationPagerAdapter = new ConversationPagerAdapter(getSupportFragmentManager());
    sendMessageBar = findViewById(R.id.sendMessageBar);
    // Both bars stay hidden until inferVisibleSendMessageBar picks one of them for the current
    // conversation.
    sendMessageBar.setVisibility(View.INVISIBLE);

    channelSuspended  = findViewById(R.id.channel_suspended);
    channelSuspended.setVisibility(View.INVISIBLE);

    viewPager = (ViewPager) findViewById(R.id.pager);
    viewPager.setAdapter(conversationPagerAdapter);

    titleStrip = (ConversationTitleStrip) findViewById(R.id.pager_title_strip);
    titleStrip.setViewPager(viewPager);

    sendButton = (Button) findViewById(R.id.send_message_button);
    // The original colors are kept because sendText makes the button text transparent while
    // messages are in flight, and handleAck restores these colors.
    themeButtonColors = sendButton.getTextColors();

    queueProgressBar = (ProgressBar) findViewById(R.id.output_queue_progress);
    queueProgressBar.setVisibility(View.GONE);

    sendMessageText = (EditText) findViewById(R.id.send_message_text);

    conversationListFrame = (FrameLayout) findViewById(R.id.conversation_list_frame);
    // The frame exists only in layouts that show the list beside the pager; when it is null,
    // showConversations opens a separate activity instead.
    if (conversationListFrame != null) {
      conversationListFrame.setVisibility(
          getBradevioApplication().getSettings().getBoolean(
            "conversationListVisibility", true) ? View.VISIBLE : View.GONE);
    }

    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendText();
      }
    });

    sendMessageText.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the ENTER key-down sends. Returning true consumes that event, while the key-up and
        // all other keys fall through to the EditText.
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
            event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
          sendText();
          handled = true;
        }
        return handled;
      }
    });

    titleStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

      @Override
      public void onPageSelected(int position) {
        // The position indexes the adapter's conversation list. The newly selected conversation is
        // marked as seen, and the send bar is re-chosen for it.
        Conversation currentConversation =
            conversationPagerAdapter.getConversations().get(position);
        inferVisibleSendMessageBar();
        if (currentConversation != null)
          currentConversation.updateLastSeenMessageId();
      }

      @Override
      public void onPageScrollStateChanged(int state) {}
    });

    // Detect software keyboard by monitoring the layout size,
    // and then scroll the messages list to bottom (otherwise
    // messages start to disappear from the top).
    final View activityRootView = findViewById(R.id.main_activity);
    activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
      new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override public void onGlobalLayout() {
          Rect r = new Rect();
          activityRootView.getWindowVisibleDisplayFrame(r);
          int screenHeight = activityRootView.getRootView().getHeight();

          // r.bottom is the position above soft keypad or device button.
          // if keypad is shown, the r.bottom is smaller than that before.
          int heightDiff = screenHeight - (r.bottom - r.top);

          // Example: with a root height of 1920 and a visible frame from top 75 to bottom 1920,
          // the difference is 75, so no keyboard is assumed. With a bottom of 1200, the difference
          // is 1920 - 1125 = 795, which is above 100, so the messages are scrolled down.
          if (heightDiff != previousHeightDiff) {
            previousHeightDiff = heightDiff;

            // presumably, keyboard is now visible
            if (heightDiff > 100) {
              // Asks the adapter for the item at the current page; only a
              // ConversationMessagesFragment is scrolled.
              Object obj = viewPager.getAdapter().instantiateItem(
                  viewPager, viewPager.getCurrentItem());

              if (obj != null && obj instanceof ConversationMessagesFragment) {
                final ConversationMessagesFragment fragment =
                       (ConversationMessagesFragment) obj;

                // needs a delay before scrolling down works
                handler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    fragment.scrollDown();
                  }
                }, 200);
              }
            }
          }
        }
      }
    );

    // The welcome screen's search button opens the same search as the menu entry.
    findViewById(R.id.welcome_search).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onSearchRequested();
      }
    });

    findViewById(R.id.welcome_joinLounge).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Main Bradevio lounge
        session.joinConversation(Conversation.WrappedId.fromString("/c/05am9kp500g"));
      }
    });

    viewAnimator.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
    viewAnimator.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
    // The first child appears without a fade; later switches through setVisibleLayout fade in and
    // out.
    viewAnimator.setAnimateFirstView(false);

    // These listeners stay registered for the activity's lifetime and are removed in onDestroy.
    session.addSessionListener(mainSessionListener);
    session.addActivityStatusListener(titleStrip);

    // When the session already has its attributes, the pager is filled at once. Otherwise the
    // starting screen stays up until onAttributesLoaded fires.
    if (session.isAttributesLoaded()) {
      conversationPagerAdapter.setConversations(session.getConversations());
      conversationPagerAdapter.notifyDataSetChanged();

      if (session.getConversations().isEmpty())
        setVisibleLayout(VisibleLayout.WELCOME);
      else
        setVisibleLayout(VisibleLayout.PAGER);
      inferVisibleSendMessageBar();

      // A conversationId extra in the launch intent wins. Otherwise the id from saved state or
      // preferences is used, but only if the session actually holds that conversation.
      if (! focusConversation(getIntent())) {
        String idToFocus = getSavedIdToFocus(myState);
        if (idToFocus != null) {
          Conversation.WrappedId wid = Conversation.WrappedId.fromString(idToFocus);
          if (session.findConversation(wid) != null)
            focusConversation(wid);
        }
      }
    } else {
      // This listener removes itself on the first established or error callback.
      session.addSessionListener(loginSessionListener);
      setVisibleLayout(VisibleLayout.STARTING);
      if (session.getStatus() == Session.Status.VIRGIN) {
        // wait a little and make sure we aren't just ending the session.
        handler.postDelayed(new Runnable() {
          @Override public void run() {
            if (session.getStatus() == Session.Status.VIRGIN) {
              Intent intent = new Intent(MainActivity.this, LoginActivity.class);
              startActivityForResult(intent, REQUEST_LOGIN);
            }
          }
        }, 200);
      }

      // this is used when continuing the session; a conversation id in the launch intent (a
      // notification's) takes priority, as above.
      String idToFocus = getIntent().getStringExtra("conversationId");
      if (idToFocus == null)
        idToFocus = getSavedIdToFocus(myState);
      // Remembered as pendingJoin so that onAttributesLoaded can focus it once the conversations
      // exist.
      if (idToFocus != null)
        pendingJoin = Conversation.WrappedId.fromString(idToFocus);
    }

    // Queued in both branches. The data is processed in onStart or onAttributesLoaded, whichever
    // finds the session established.
    queueIntentData(getIntent());
  }

  /**
   * The bundle takes precedence over the stored preference. A null bundle, which onCreate also
   * passes when the session was not established, falls back to the preference. The result is null
   * when neither holds an id.
   */
  private String getSavedIdToFocus(Bundle savedInstanceState) {
    String idToFocus;
    SharedPreferences settings = getBradevioApplication().getSettings();
    if (savedInstanceState != null && savedInstanceState.containsKey("focusedConversation"))
      idToFocus = savedInstanceState.getString("focusedConversation");
    else
      idToFocus = settings.getString("focusedConversation", null);
    return idToFocus;
  }

  /**
   * Posted to the UI thread because session callbacks call it. The child is switched only when it
   * differs, so an unchanged screen does not fade again.
   */
  private void setVisibleLayout(final VisibleLayout visibleLayout) {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        if (viewAnimator.getDisplayedChild() != visibleLayout.getIndex())
          viewAnimator.setDisplayedChild(visibleLayout.getIndex());
      }
    });
  }

  /**
   * While the session is not established this does nothing, and the current screen stays.
   */
  private void inferVisibleLayout() {
    if (session.isEstablished()) {
      if (session.getConversations().isEmpty())
        setVisibleLayout(VisibleLayout.WELCOME);
      else
        setVisibleLayout(VisibleLayout.PAGER);
    }
  }

  private void inferVisibleSendMessageBar() {
    // The conversation is read on the calling thread before posting. A suspended channel shows the
    // notice instead of the send bar; any other case, including no conversation, shows the bar.
    final Conversation currentConversation = getCurrentConversation();
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (currentConversation instanceof Channel
            && ((Channel) currentConversation).isSuspended()) {
          channelSuspended.setVisibility(View.VISIBLE);
          sendMessageBar.setVisibility(View.INVISIBLE);
        } else {
          channelSuspended.setVisibility(View.INVISIBLE);
          sendMessageBar.setVisibility(View.VISIBLE);
        }
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The conversation list returns its choice through the "conversationId" extra;
    // focusConversation(Intent) returns false on a null intent.
    switch (requestCode) {
      case REQUEST_CONVERSATIONS:
        focusConversation(data);
        break;
      case REQUEST_LOGIN:
        // finish() only schedules the end, so registerToEstablishedSession still runs right after
        // it.
        if (data == null)
          finish();
        registerToEstablishedSession();
        break;
    }
  }

  @Override
  protected void onStart() {
    Log.i(TAG, "onStart()");
    super.onStart();
    getBradevioApplication().registerRunningActivity(this);
    // Data queued while stopped is handled here only if the session is up; otherwise
    // onAttributesLoaded drains the queue.
    if (session.isEstablished())
      processQueuedIntentData();
    // Set after draining, so URI data arriving before this point is still queued rather than
    // processed directly.
    started = true;
  }

  /**
   * Refreshes the pager and the visible screen when the session is established, and returns
   * whether it was.
   */
  private boolean registerToEstablishedSession() {
    boolean established;
    if (session.isEstablished()) {
      conversationPagerAdapter.notifyDataSetChanged();
      inferVisibleLayout();
      established = true;
    } else {
      established = false;
    }
    return established;
  }

  /**
   * Intents without a data URI are ignored here. Their conversationId extra, if any, is handled by
   * focusConversation(Intent).
   */
  private void queueIntentData(Intent intent) {
    Uri data = intent.getData();
    if (data != null) {
      if (started && session.isEstablished())
        processIntentData(data);
      else
        pendingIntentDataQueue.add(data);
    }
  }

  /**
   * Polls until the queue is empty. The |= keeps handling every item and returns true if any
   * fragment matched a known pattern.
   */
  private boolean processQueuedIntentData() {
    boolean result = false;
    for (;;) {
      Uri data = pendingIntentDataQueue.poll();
      if (data == null)
        break;
      result |= processIntentData(data);
    }
    return result;
  }

  /**
   * Only the URI fragment is inspected. Example: "/verify/ab12" gives type "verify" and key "ab12"
   * and verifies an identity. "/c/xy9" gives type "c", so the whole fragment is parsed as a
   * conversation id. "/i/tok1" gives an access token. Uppercase letters or extra path segments
   * fail the match, and the method returns false.
   */
  private boolean processIntentData(Uri data) {
    String fragment = data.getFragment();
    if (fragment != null) {
      Pattern pattern = Pattern.compile("^/([pci]|verify)/([a-z0-9]+)$");
      Matcher matcher = pattern.matcher(fragment);
      if (matcher.matches()) {
        String type = matcher.group(1);
        if ("verify".equals(type))
          verifyIdentity(matcher.group(2), true);
        else if ("pc".contains(type))
          focusConversation(Conversation.WrappedId.fromString(fragment));
        else {
          assert "i".equals(type);
          processAccessToken(matcher.group(2));
        }
        return true;
      }
    }
    return false;
  }

  public Conversation.WrappedId getPendingJoin() {
    return pendingJoin;
  }

  /**
   * Does nothing until the session is established. A non-negative position means the conversation
   * is already in the pager; otherwise it is remembered and joined, and focusPending moves the
   * pager once the creation callback arrives.
   */
  public void focusConversation(Conversation.WrappedId wid) {
    if (session.isEstablished()) {
      int pos = conversationPagerAdapter.getItemPosition(wid);
      if (pos >= 0) {
        viewPager.setCurrentItem(pos);
      } else {
        pendingJoin = wid;

        if (session.isEstablished())
          session.joinConversation(wid);
      }
    }
  }

  /**
   * Returns true whenever a "conversationId" extra parses, even if focusing was skipped because
   * the session is not established.
   */
  public boolean focusConversation(Intent intent) {
    boolean found = false;
    if (intent != null) {
      Bundle extras = intent.getExtras();
      if (extras != null) {
        String cid = extras.getString("conversationId");
        if (cid != null) {
          Conversation.WrappedId wid = Conversation.WrappedId.fromString(cid);
          if (wid != null) {
            focusConversation(wid);
            found = true;
          }
        }
      }
    }
    return found;
  }

  /**
   * Looks up the position through the conversation's wrapped id in the pager adapter.
   */
  public void focusConversation(Conversation conversation) {
    viewPager.setCurrentItem(
        conversationPagerAdapter.getItemPosition(conversation.getWrappedId()));
  }

  private void processAccessToken(final String token) {
    // On success a ConfirmInviteFragment is shown with the access details. Error, timeout and
    // cancel all end in the same error dialog.
    final AckListener ack = new AckListener() {
      // Acks arrive on the transport's thread; a dialog can only be made on the UI thread.
      private void fail() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            progressDialog.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage("Sorry, could not load access!").setTitle("Error");
            builder.show();
          }
        });
      }

      public void onAcknowledge(Action request, final Event response) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (progressDialog != null)
              progressDialog.dismiss();

            ConfirmInviteFragment fragment = new ConfirmInviteFragment();

            // The response is cast to AccessFound. Realm attributes may be absent, while the user
            // and channel attributes are read directly.
            AccessFound accessFound = (AccessFound) response;
            Bundle args = new Bundle();
            args.putString("access_key", token);
            args.putString("channelId", accessFound.getChannelId());
            args.putString("userName", accessFound.getUserAttrs().getName());
            args.putString("userRealname", accessFound.getUserAttrs().getRealname());
            args.putString("iconUrl", accessFound.getUserAttrs().getIconurl());
            if (accessFound.getRealmAttrs() != null)
              args.putString("realmName", accessFound.getRealmAttrs().getName());
            args.putString("channelName", accessFound.getChannelAttrs().getName());

            fragment.setArguments(args);
            // The fragment is shown under the tag "confirmInvite" in the support fragment manager.
            fragment.show(getSupportFragmentManager(), "confirmInvite");
          }
        });
      }

      public void onError(Action request, Error e) {
        fail();
      }

      public void onTimeout(Action action) {
        fail();
      }

      public void onCancel(Action action) {
        fail();
      }
    };

    DescribeAccess describeAccess = new DescribeAccess();
    describeAccess.setAccessKey(token);
    describeAccess.setAckListener(ack, 10000);

    // The dialog is created on the UI thread before the action is enqueued, so the acknowledgement,
    // handled on the UI thread after it, finds it set.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        progressDialog = ProgressDialog.show(MainActivity.this, "", "Loading access");
      }
    });

    session.getTransport().enqueue(describeAccess);
  }

  /**
   * When the channel is already in the pager it is just focused. Otherwise, with an established
   * session, the id becomes pendingJoin and a JoinChannel carrying only the access key is
   * enqueued, so onChannelCreated can focus the channel when it arrives.
   */
  public void joinWithAccessKey(String channelId, String accessKey) {
    Conversation.WrappedId wid = new Channel.WrappedId(channelId);
    if (conversationPagerAdapter.getItemPosition(wid) >= 0) {
      // already a member
      focusConversation(wid);
    } else {
      if (session.isEstablished()) {
        pendingJoin = wid;

        JoinChannel joinChannel = new JoinChannel();
        joinChannel.setAccessKey(accessKey);

        session.getTransport().enqueue(joinChannel);
      }
    }
  }

  /**
   * Writes the focused conversation's id under "focusedConversation" in the private
   * "BradevioPrefs" preferences; nothing is written when no conversation is focused.
   */
  private void saveFocusedConversationToPreferences() {
    Conversation currentConversation = getCurrentConversation();
    if (currentConversation != null) {
      SharedPreferences settings = getSharedPreferences("BradevioPrefs", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putString("focusedConversation", currentConversation.getWrappedId().toString());
      editor.commit();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // The extra is handled first; any URI data then goes through the same queue as at launch.
    focusConversation(intent);
    queueIntentData(intent);
    super.onNewIntent(intent);
  }

  @Override
  protected void onResume() {
    Log.i(TAG, "onResume()");
    ((BradevioApplication) getApplication()).setMainActionVisible(true);
    Conversation currentConversation = getCurrentConversation();
    // Returning to the screen marks the visible conversation as seen.
    if (currentConversation != null)
      currentConversation.updateLastSeenMessageId();
    super.onResume();
  }

  @Override
  protected void onPause() {
    Log.i(TAG, "onPause()");
    ((BradevioApplication) getApplication()).setMainActionVisible(false);
    super.onPause();
    // Saved on every pause, so that a later cold start without a bundle can refocus through the
    // preferences.
    saveFocusedConversationToPreferences();
  }

  @Override
  protected void onStop() {
    Log.i(TAG, "onStop()");
    getBradevioApplication().unregisterRunningActivity(this);
    // Cleared so that URI data arriving while stopped is queued until the next onStart.
    started = false;
    super.onStop();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main_menu, menu);

    // If we are running on Honeycomb, use search view from actionbar
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      getActionBar();
      SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
      // The search item's action view is a SearchView, configured from this activity's searchable
      // info.
      SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
      searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
      searchView.setIconifiedByDefault(true);
    }

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // True means handled. Parting with no current conversation reports the item as not handled.
    boolean result = true;
    Conversation conversation;

    switch (item.getItemId()) {
    case R.id.part_conversation:
      conversation = getCurrentConversation();
      if (conversation == null) {
        result = false;
      } else {
        // Example: for a channel named general the message reads: Part "general"? This will also
        // clear your message backlog.
        String message = "Part \"" + conversation.getName() + "\"?";
        if (conversation instanceof Channel)
          message += " This will also clear your message backlog.";

        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("Leaving conversation")
            .setMessage(message)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                // Channels, and dialogues that have messages, are left through leave(). A dialogue
                // with no messages is removed from the session by its id.
                if (conversation instanceof Channel
                    || !conversation.getMessages().isEmpty()) {
                  conversation.leave();
                } else {
                  getBradevioApplication().getSession().removeDialogue(
                      conversation.getId());
                }
              }
            })
            .setNegativeButton("No", null)
            .show();
      }
      break;
    case R.id.menu_settings:
      Intent i = new Intent(this, UserSettingsActivity.class);
      startActivityForResult(i, REQUEST_LOGIN); // to be able to check for ending the session
      break;
    case R.id.menu_quit:
      quit();
      break;
    case R.id.sign_out:
      signOut();
      break;
    case R.id.menu_search:
      onSearchRequested();
      break;
    case R.id.menu_members: {
      showMembers();
      break;
    }
    case R.id.show_chats: {
      showConversations();
      break;
    }
    default:
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  /**
   * The focused conversation is saved before the session ends and the activity finishes.
   */
  private void quit() {
    saveFocusedConversationToPreferences();
    session.endSession();
    finish();
  }

  private void signOut() {
    // remove session stored information, so that next startup
    // uses the login screen.
    SharedPreferences.Editor edit = getBradevioApplication().getSettings().edit();
    edit.remove("user_id");
    edit.remove("user_auth");
    edit.remove("focusedConversation");
    edit.commit();
    // Clears the stored session creation method, then quit() ends the session and finishes.
    session.setSessionCreationMethod(null);
    getBradevioApplication().gcmUnregisterBackground();
    quit();
  }

  /**
   * Requires conversationListFrame to exist, which showConversations checks. The new visibility is
   * stored under the key onCreate reads.
   */
  public void toggleConversations() {
    if (conversationListFrame.getVisibility() == View.VISIBLE)
      conversationListFrame.setVisibility(View.GONE);
    else
      conversationListFrame.setVisibility(View.VISIBLE);
    getBradevioApplication().getSettings().edit().putBoolean(
        "conversationListVisibility",
        conversationListFrame.getVisibility() == View.VISIBLE
      ).commit();
  }

  /**
   * Layouts with a list frame toggle it in place; other layouts open the list as an activity whose
   * result is handled in onActivityResult.
   */
  public void showConversations() {
    if (conversationListFrame != null) {
      toggleConversations();
    } else {
      Intent i = new Intent(this, ConversationListActivity.class);
      startActivityForResult(i, REQUEST_CONVERSATIONS);
    }
  }

  /**
   * Only channels have a member list. The open fragment's in-place list is toggled first; when
   * there is no fragment, or setMemberListVisibility returns false, MemberListActivity is started
   * with the channel id.
   */
  public void showMembers() {
    final Conversation conversation = getCurrentConversation();
    if (conversation != null && conversation instanceof Channel) {

      ConversationMessagesFragment cf = (ConversationMessagesFragment)
          conversationPagerAdapter.findFragment(conversation.getWrappedId());
      if (cf != null && cf.setMemberListVisibility(! cf.isMemberListVisible()))
        return;

      // either tablet view mode could not be enabled,
      // or this is not a tablet layout in the first place.
      Intent i = new Intent(this, MemberListActivity.class);
      i.putExtra("channelId", conversation.getId());
      startActivity(i);
    }
  }

  ////////////////////////
  // Conversation list callbacks:
  ////////////////////////

  @Override
  public void onConversationClick(Conversation conversation) {
    focusConversation(conversation);
  }

  /**
   * Required by the list listener interface; accepting an audience needs no action here.
   */
  @Override
  public void onAudienceAccepted(AudienceQueue audienceQueue) {}

  /**
   * Does nothing without a current conversation, with an empty pager or with empty text. A
   * dialogue whose peer is deleted gets a toast instead of a send.
   */
  private void sendText() {
    Conversation currentConversation = getCurrentConversation();
    if (currentConversation == null) {
      Log.w(TAG, "currentConversation = null!");
    } else if (conversationPagerAdapter.getCount() > 0) {
      String text = sendMessageText.getText().toString();
      if (text.length() > 0) {
        BradevioTextMessage textMessage = new BradevioTextMessage();
        textMessage.setText(text);

        if (currentConversation instanceof Dialogue
            && ((Dialogue) currentConversation).getPeer().isDeleted()) {
          toast("Peer has been deleted. Can not send a message!");
        } else {
          // The progress bar appears and the button text turns transparent until handleAck finds
          // no SendMessage left unsent. The input is cleared only on success.
          queueProgressBar.setVisibility(View.VISIBLE);
          sendButton.setTextColor(getResources().getColor(android.R.color.transparent));
          currentConversation.sendMessage(textMessage, new SendMessageAckListener(this, text));
        }
      }
    }
  }

  @Override
  protected void onDestroy() {
    Log.i(TAG, "onDestroy()");
    session.removeSessionListener(loginSessionListener);
    session.removeSessionListener(mainSessionListener);
    session.removeActivityStatusListener(titleStrip);
    session.removeActivityStatusListener(conversationMenuButtonListener);
    session.removeSessionListener(conversationMenuButtonSessionListener);
    destroyed = true;
    super.onDestroy();
  }

  // static class to prevent memory leak in case the activity is destroyed
  private static class SendMessageAckListener implements AckListener {

    /**
     * Held weakly so that a pending acknowledgement does not keep a finished activity in memory.
     */
    final WeakReference<MainActivity> contextReference;
    /**
     * The sent text; on success the input is cleared only if it still holds exactly this text.
     */
    final String text;

    public SendMessageAckListener(MainActivity context, String text) {
      this.contextReference = new WeakReference<MainActivity>(context);
      this.text = text;
    }

    @Override
    public void onError(Action action, Error error) {
      handleAck(false, "Error while sending message: " + error.getErrorReason());
    }

    @Override
    public void onTimeout(Action action) {
      handleAck(false, "Timeout while sending message!");
    }

    @Override
    public void onCancel(Action action) {
      handleAck(false, "Sending message was cancelled!");
    }

    @Override
    public void onAcknowledge(Action action, Event event) {
      handleAck(true, null);
    }

    /**
     * Nothing happens once the activity is collected or destroyed. All UI work, including the
     * feedback toast, waits until no SendMessage remains unsent. Example: with two messages in
     * flight, the first acknowledgement sees a count of 1 and changes nothing, and the second sees
     * 0 and restores the views.
     */
    private void handleAck(final boolean success, final String feedback) {
      final MainActivity activity = contextReference.get();
      if (activity != null && !activity.destroyed) {
        long count = activity.session.getTransport()
            .unsentActionsInQueue(SendMessage.class);

        if (count == 0) {
          final ProgressBar queueProgressBar = (ProgressBar) activity.findViewById(
              R.id.output_queue_progress);
          // Posting to the progress bar's view runs the updates on the UI thread.
          queueProgressBar.post(new Runnable() {
            @Override
            public void run() {
              queueProgressBar.setVisibility(View.GONE);
              ((Button) activity.findViewById(R.id.send_message_button))
                  .setTextColor(activity.themeButtonColors);
              if (success && text.equals(activity.sendMessageText.getText().toString()))
                activity.sendMessageText.setText("");
              if (feedback != null)
                activity.toast(feedback);
            }
          });
        }
      }
    }
  }

  /**
   * A one-shot listener from the login path. It removes itself on establishment or error, and an
   * error is reported by its type in a toast.
   */
  private final SessionListener loginSessionListener = new SessionListener() {

    @Override
    public void onSessionEstablished(Session session) {
      session.removeSessionListener(this);
    }

    @Override
    public void onError(Session session, Error error) {
      session.removeSessionListener(this);
      toast("Error: " + error.getErrorType());
    }
  };

  private final SessionListener mainSessionListener = new SessionListener() {

    @Override
    public void onSessionEstablished(Session session) {}

    // The adapter is refilled on the UI thread. If the list shrank below the current page, the
    // pager moves to the last page; for example, page 3 with a new count of 3 moves to page 2.
    private void conversationsChanged() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
            conversationPagerAdapter.setConversations(session.getConversations());
            conversationPagerAdapter.notifyDataSetChanged();
            if (viewPager.getCurrentItem() >= conversationPagerAdapter.getCount())
              viewPager.setCurrentItem(conversationPagerAdapter.getCount() - 1);
            inferVisibleSendMessageBar();
            inferVisibleLayout();
        }
      });
    }

    // Acts only for the conversation recorded in pendingJoin. The pager moves to it on the UI
    // thread, and pendingJoin is then cleared.
    private void focusPending(final Conversation.WrappedId cid) {
      if (cid.equals(pendingJoin)) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            viewPager.setCurrentItem(
                conversationPagerAdapter.getItemPosition(cid));
            pendingJoin = null;
          }
        });
      }
    }

    @Override
    public void onSessionEnded(Session session) {
      // The pager's conversations are dropped when the session ends.
      conversationPagerAdapter.clear();
    }

    @Override
    public void onAttributesLoaded(Session session) {
      conversationsChanged();

      // A matched URI from the queue takes over focusing. Only when none matched is the
      // pendingJoin set by onCreate focused.
      if (! processQueuedIntentData()) {
        if (pendingJoin != null)
          focusPending(pendingJoin);
      }
    }

    @Override
    public void onError(Session session, Error error) {}

    @Override
    public void onChannelCreated(Session session, Channel channel) {
      conversationsChanged();
      // Focuses the new channel if it was the one requested through focusConversation or
      // joinWithAccessKey.
      focusPending(channel.getWrappedId());
    }

    @Override
    public void onChannelDestroyed(Session session, Channel channel) {
      conversationsChanged();
    }

    @Override
    public void onDialogueDestroyed(Session session, Dialogue conversation) {
      conversationsChanged();
    }

    @Override
    public void onDialogueCreated(Session session, final Dialogue dialogue) {
      conversationsChanged();
      // The peer's details are requested when they are not yet loaded.
      loadDialoguePeer(dialogue.getPeer());
      if (dialogue.getAudienceQueue() != null) {
        // Trick the upper level code to handle this as a new activity.
        // (onNewIntent() will handle it).
        runOnUiThread(new Runnable() {
          @Override public void run() {
            Intent intent = new Intent(MainActivity.this, MainActivity.class);
            intent.putExtra(
              "conversationId", dialogue.getWrappedId().toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
          }
        });
      } else {
        focusPending(dialogue.getWrappedId());
      }
    }

    @Override
    public void onUserUpdated(Session session, User user) {
      // could be a dialogue peer (so dialogue title is valid).
      // (does not matter if not dialogue, since then refreshing
      // does not do harm).
      if (session.getDialogues().containsKey(user.getUserId())) {
        titleStrip.post(new Runnable() {
          @Override public void run() {
            conversationPagerAdapter.notifyDataSetChanged();
          }
        });
      }
    }
  };

  /**
   * Each index must match the child order inside main_viewAnimator: 0 starting, 1 welcome, 2
   * pager.
   */
  private enum VisibleLayout {
    STARTING (0),
    WELCOME (1),
    PAGER (2);

    private final int index;

    VisibleLayout(int index) {
      this.index = index;
    }

    public int getIndex() {
      return this.index;
    }
  }

  /**
   * Creates the "Starting session" dialog only when none exists; passing false dismisses an
   * existing one.
   */
  @SuppressWarnings("unused")
  private void toggleLoginProgress(final boolean running) {
    runOnUiThread(new Runnable() {
      @Override public void run() {
        if (running && progressDialog == null)
          progressDialog = ProgressDialog.show(MainActivity.this, "", "Starting session");
        else if (!running && progressDialog != null)
          progressDialog.dismiss();
      }
    });
  }

  /**
   * Safe to call from any thread: the toast is built on the UI thread with the application
   * context.
   */
  private void toast(final String message) {
    Log.i(TAG, "Toasting: " + message);
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.show();
      }
    });
  }

  /**
   * The adapter's conversation at the pager's current page; callers check the result for null.
   */
  @Override
  public Conversation getCurrentConversation() {
    return conversationPagerAdapter.getConversationAt(viewPager.getCurrentItem());
  }

  /**
   * Any previous listener is unregistered first, so only the latest one stays registered;
   * onDestroy removes it.
   */
  public void setConversationMenuButtonListener(ActivityStatusListener listener) {
    if (conversationMenuButtonListener != null)
      session.removeActivityStatusListener(conversationMenuButtonListener);
    conversationMenuButtonListener = listener;
    session.addActivityStatusListener(conversationMenuButtonListener);
  }

  /**
   * Same replacement rule for the session listener variant.
   */
  public void setConversationMenuButtonSessionListener(SessionListener listener) {
    if (conversationMenuButtonSessionListener != null)
      session.removeSessionListener(conversationMenuButtonSessionListener);
    conversationMenuButtonSessionListener = listener;
    session.addSessionListener(listener);
  }

  /**
   * Loaded peers are skipped. A successful describe only logs the peer's name on the UI thread.
   */
  private void loadDialoguePeer(final User user) {
    if (! user.isLoaded()) {
      session.describeUser(user.getUserId(), new SimpleAckListener() {

        @Override
        public void onReady(boolean success) {
          if (success) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Log.i(TAG, "Dialogue peer described: " + user.getName());
              }
            });
          }
        }
      });
    }
  }

  /**
   * The accept flag is sent with the access key. Timeout and cancel stay silent, an error shows a
   * toast, and an acknowledgement toasts only when the event is an IdentityUpdated.
   */
  private void verifyIdentity(String accessKey, boolean accept) {
    VerifyIdentity verifyIdentity = new VerifyIdentity();
    verifyIdentity.setAccessKey(accessKey);
    verifyIdentity.setIdentityAccept(accept);
    verifyIdentity.setAckListener(new AckListener() {

      @Override
      public void onTimeout(Action action) {
      }

      @Override
      public void onError(Action action, Error error) {
        toast("Your email could not be verified!");
      }

      @Override
      public void onCancel(Action action) {
      }

      @Override
      public void onAcknowledge(Action action, Event event) {
        if (event instanceof IdentityUpdated) {
          IdentityUpdated identityUpdated = (IdentityUpdated) event;
          toast("Your email address has been verified: "
              + identityUpdated.getIdentityName());
        }
      }
    });
    session.getTransport().enqueue(verifyIdentity);
  }

  /**
   * Casts the application object to the app's own application class.
   */
  public BradevioApplication getBradevioApplication() {
    return (BradevioApplication) getApplication();
  }

}
