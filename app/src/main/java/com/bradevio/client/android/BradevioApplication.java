/*
 * Holds the process-wide client state: one Session built on a WebSocket transport that sends a
 * custom User-Agent header, two preference stores, and the notification plumbing. Activities
 * report themselves through registerRunningActivity and unregisterRunningActivity, and each change
 * between no running activities and some hands an idle flag to a background thread that passes it
 * on to the session. Highlight messages are kept per conversation in highlightMessages, which
 * GcmBroadcastReceiver fills and fireMessageNotification turns into one grouped notification. GCM
 * registration runs in background tasks, saves the id in the default preferences and announces it
 * to the server as a "gcm" identity through the session transport. onCreate must run before the
 * other members are used, because it sets the singleton, the session and the notification manager.
 */
package com.bradevio.client.android;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.bradevio.client.android.activities.ConversationListActivity;
import com.bradevio.client.android.activities.MainActivity;
import com.bradevio.client.android.utils.WeberknechtAdapter;
import com.bradevio.client.model.AudienceQueue;
import com.bradevio.client.model.Channel;
import com.bradevio.client.model.Conversation;
import com.bradevio.client.model.Dialogue;
import com.bradevio.client.model.Message;
import com.bradevio.client.model.Session;
import com.bradevio.client.model.SessionCreationMethod;
import com.bradevio.client.model.UserIdSessionCreationMethod;
import com.bradevio.client.transport.AbstractTransport;
import com.bradevio.client.transport.WebSocketAdapter;
import com.bradevio.client.transport.WebSocketTransport;
import com.bradevio.client.transport.actions.CreateIdentity;
import com.bradevio.client.transport.actions.DeleteIdentity;
import com.bradevio.client.transport.payloads.MessagePayload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BradevioApplication extends Application {
	
	public static final String TAG = "BradevioApplication";

	public static final String PREFS_NAME = "BradevioPrefs";
	public static final String PREF_USER_ID = "user_id";
	public static final String PREF_USER_AUTH = "user_auth";
	public static final String PREF_USER_IDENTITY_NAME = "identity";
	public static final String PREF_GCM_REG_ID = "gcm_registration_id";

	public static final String GCM_SENDER_ID = "854570323939";
	/**
	 * Fixed ids let a later notify replace the earlier notification of the same kind, and let
	 * cancel remove it.
	 */
	public static final int MESSAGE_NOTIFICATION_ID = 2;
	public static final int AUDIENCE_QUEUE_NOTIFICATION_ID = 3;

	private boolean sBound = false;
	/**
	 * Set in onCreate, so getInstance returns null until the application has been created.
	 */
	private static BradevioApplication singleton;
	
	private Session session;
	private SharedPreferences settings;

  private NotificationManager mNotificationManager;

	/**
	 * Set by callers; while true, fireAudienceQueueNotification posts nothing.
	 */
	private boolean mainActionVisible = false;
	/**
	 * Synchronized set because activities may register from different threads; only a change
	 * between empty and non-empty alters the idle state.
	 */
	private Set<Activity> runningActivities = Collections.synchronizedSet(new HashSet<Activity>());

	// Maps conversation to latest unread high light notification.
	// WeakHashMap ensures that if conversation is not referenced elsewhere
	// it should be cleared.
	private Map<Conversation, Message> highlightMessages = new WeakHashMap<Conversation, Message>();

	/**
	 * Default preferences hold the GCM registration id and the notify_* switches, while settings
	 * (PREFS_NAME) holds the user id and auth.
	 */
	private SharedPreferences preferences;
	private GoogleCloudMessaging gcm;
	/**
	 * Null or empty means this device has no GCM registration yet; a background task writes it, so
	 * other threads may read it.
	 */
	private String gcmRegId;

	public static BradevioApplication getInstance() {
		return singleton;
	}

	public Session getSession() {
		return session;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		singleton = this;

		// Only warnings and worse from the com.bradevio loggers are kept.
		Logger logger = Logger.getLogger("com.bradevio");
		logger.setLevel(Level.WARNING);

		settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		final WebSocketAdapter webSocketAdapter = new WeberknechtAdapter();
		final Map<String, String> extraHeaders = new HashMap<String, String>();
		// The header is set on the adapter before the transport is given that adapter.
		extraHeaders.put("User-Agent", getUserAgentString());
		webSocketAdapter.setExtraHeaders(extraHeaders);

		final WebSocketTransport transport = new WebSocketTransport();
		// The transport times itself with elapsedRealtime, a monotonic clock that keeps counting
		// in deep sleep and ignores wall-clock changes.
		transport.setRealtimeProvider(new AbstractTransport.RealtimeProvider() {
			@Override
			public long elapsed() {
				return SystemClock.elapsedRealtime();
			}
		});
		transport.setWebSocketAdapter(webSocketAdapter);
		transport.setServerAddress(getString(R.string.server_address));
		
		session = new Session(transport); 
		
		// The session accepts every message type name registered in MessagePayload.messageClasses.
		session.setAcceptedMessageTypes(MessagePayload.messageClasses.keySet().toArray(new String[] {}));

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Cached so that gcmRegisterBackground can skip registering when an id was saved on an
		// earlier run.
		gcmRegId = preferences.getString(BradevioApplication.PREF_GCM_REG_ID, null);
    gcm = GoogleCloudMessaging.getInstance(this);
		// A daemon thread does not keep the process alive on its own; it must be started here
		// before setIdle can take effect.
		delayedIdleThread.setDaemon(true);
		delayedIdleThread.start();
	}
	
	/**
	 * Returns null when either the stored user id or the auth is missing, so callers need another
	 * way to create the session in that case.
	 */
	public SessionCreationMethod createUserIdSessionCreationMethod() {
		String userId = settings.getString(PREF_USER_ID, null);
		String userAuth = settings.getString(PREF_USER_AUTH, null);

		if (userId != null && userAuth != null) {
			UserIdSessionCreationMethod cm = new UserIdSessionCreationMethod();
			cm.setUserId(userId);
			cm.setUserAuth(userAuth);
			return cm;
		}
		return null;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Looks up this app's own package, so a NameNotFoundException is rethrown unchecked instead of
	 * being handled.
	 */
	public String getPackageVersion() {
		try {
		    return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Produces Bradevio-Android/<versionName> (Linux; Android <release>; <brand> <model>; Tablet)
	 * or the same ending in Mobile, chosen by the isTablet resource.
	 */
	private String getUserAgentString() {
		String extraUaFlags = "";

        if (getResources().getBoolean(R.bool.isTablet))
            extraUaFlags += "; Tablet";
        else
            extraUaFlags += "; Mobile";

		return String.format("Bradevio-Android/%s (Linux; Android %s; %s %s%s)", getPackageVersion(),
				android.os.Build.VERSION.RELEASE, android.os.Build.BRAND, android.os.Build.MODEL,
				extraUaFlags);
	}
	
	public SharedPreferences getSettings() {
		return settings;
	}
	
	public boolean isMainActionVisible() {
		return mainActionVisible;
	}

	public void setMainActionVisible(boolean mainActionVisible) {
		this.mainActionVisible = mainActionVisible;
	}

	/**
	 * Example: the first activity makes the set size 1 and clears idle; a second activity, or the
	 * same one added again, changes nothing.
	 */
	public void registerRunningActivity(Activity activity) {
		if (runningActivities.add(activity)) {
			if (runningActivities.size() == 1) {
				setIdle(false);
			}
		}
	}

	/**
	 * Removing the last activity asks for idle, which the idle thread applies only after its
	 * five-second delay.
	 */
	public void unregisterRunningActivity(Activity activity) {
		if (runningActivities.remove(activity)) {
			if (runningActivities.size() == 0) {
				setIdle(true);
			}
		}
	}

	public void fireAudienceQueueNotification(Context context, AudienceQueue audienceQueue,
											  int difference) {

		// Both the change and the total across all queues are zero or less, so the notification is
		// removed instead of updated.
		if (difference <= 0 && session.getTotalAudienceQueueLength() <= 0) {
			mNotificationManager.cancel(AUDIENCE_QUEUE_NOTIFICATION_ID);
			return;
		}

		if (isMainActionVisible()) {
			// Don't give notification to user, is viewing the app.
			return;
		}

		final NotificationCompat.Builder messageNotifyBuilder =
				new NotificationCompat.Builder(this);

		messageNotifyBuilder.setSmallIcon(R.drawable.ic_queue);

		messageNotifyBuilder.setLights(Color.WHITE, 200, 800);
		// Sound plays only when a queue has just filled from empty. For example, length 2 with
		// difference 2 means it was 0 before, so it plays; length 3 with difference 1 stays
		// silent.
		if (difference > 0 && audienceQueue.getLength() - difference == 0) {

			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			messageNotifyBuilder.setSound(soundUri);
		}
		messageNotifyBuilder.setContentText(
				String.format("Customers waiting in queue %s", audienceQueue.getName()));

		messageNotifyBuilder.setNumber(audienceQueue.getLength());

		messageNotifyBuilder.setContentTitle("Bradevio audience queue");

		final Intent audienceIntent = new Intent(context, ConversationListActivity.class);
		audienceIntent.putExtra("audienceQueueId", audienceQueue.getId());

		// Adds the parent activities declared for ConversationListActivity, so Back from the
		// opened list leads to them.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(ConversationListActivity.class);
		stackBuilder.addNextIntent(audienceIntent);
		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request code
		// 0, so a tap opens the latest queue id.
		final PendingIntent audiencePendingIntent =
				stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		messageNotifyBuilder.setContentIntent(audiencePendingIntent);
		messageNotifyBuilder.setAutoCancel(true);
		final Notification audienceNotification = messageNotifyBuilder.build();

		mNotificationManager.notify(AUDIENCE_QUEUE_NOTIFICATION_ID, audienceNotification);
	}


	/**
	 * Shows the conversations that have live activity, or that came from GCM, as one notification:
	 * the newest message drives the text and the tap target, the count is the number of
	 * conversations, and more than one switches to an inbox list.
	 */
	public void fireMessageNotification(Context context) {

		List<Conversation> activityConversations = new ArrayList<Conversation>();
		for (Map.Entry<Conversation, Message> e : highlightMessages.entrySet()) {
			Conversation c = e.getKey();
			if (c.getActivityStatus() != Conversation.ActivityStatus.NONE ||
				c instanceof GcmBroadcastReceiver.GcmChannel || c instanceof GcmBroadcastReceiver.GcmDialogue) {
				activityConversations.add(c);
			}
		}

		if (activityConversations.isEmpty()) {
			Log.w(TAG, "fireMessageNotification, but no activity in conversations!");
			return;
		}

		// sort newest to oldest
		Collections.sort(activityConversations, new Comparator<Conversation>() {
			@Override
			public int compare(Conversation o1, Conversation o2) {
				Message m1 = highlightMessages.get(o1);
				Message m2 = highlightMessages.get(o2);
				return m1.getTime().equals(m2.getTime()) ?
						0 : m1.getTime().after(m2.getTime()) ? -1 : 1;
			}
		});

		Conversation latestConversation = activityConversations.get(0);
		Message latestMessage = highlightMessages.get(latestConversation);

		final Intent messageIntent = new Intent(context, MainActivity.class);
		// MainActivity receives the newest conversation's wrapped id as a string.
		messageIntent.putExtra("conversationId", latestConversation.getWrappedId().toString());

		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder messageNotifyBuilder =
				new NotificationCompat.Builder(this);

		messageNotifyBuilder.setSmallIcon(R.drawable.ic_message);
		messageNotifyBuilder.setLights(Color.WHITE, 200, 800);
		messageNotifyBuilder.setSound(soundUri);
		messageNotifyBuilder.setContentText(formatHighlightMessage(latestConversation, latestMessage));
		messageNotifyBuilder.setNumber(activityConversations.size());
		if (activityConversations.size() == 1) {
			messageNotifyBuilder.setContentTitle("New message");
		} else {
			messageNotifyBuilder.setContentTitle("New messages");
		}

		final PendingIntent pendingIntent =
				PendingIntent.getActivity(context, 0, messageIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		messageNotifyBuilder.setContentIntent(pendingIntent);
		messageNotifyBuilder.setAutoCancel(true);

		Notification notification;

		// Example: seven conversations give number 7 and the title "New messages", and the inbox
		// shows only the five newest lines.
		if (activityConversations.size() > 1) {
			NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle(messageNotifyBuilder);
			inbox.setBigContentTitle("New highlight messages:");

			if (activityConversations.size() > 5) {
				activityConversations = activityConversations.subList(0, 5);
			}

			for(Conversation c : activityConversations) {
				Message m = highlightMessages.get(c);
				assert m != null;
				inbox.addLine(formatHighlightMessage(c, m));
			}
			notification = inbox.build();
		} else {
			notification = messageNotifyBuilder.build();
		}

		mNotificationManager.notify(MESSAGE_NOTIFICATION_ID, notification);
	}

	private SpannableString formatHighlightMessage(Conversation c, Message m) {

		// Escape '&' and '<' characters
		String messageText = m.getText().replaceAll("&", "&amp;").replaceAll("<", "&lt;");

		SpannableString s;
		// A channel gives "<b>channel</b> <user> text" and any other conversation gives
		// "<b>user</b> said: text"; String.valueOf turns a null name into "null".
		if (c instanceof Channel) {
			s = new SpannableString(Html.fromHtml(
					String.format("<b>%1$s</b> &lt;%2$s&gt; %3$s", TextUtils.htmlEncode(String.valueOf(c.getName())),
							TextUtils.htmlEncode(String.valueOf(m.getUserName())), messageText)));
		} else {
			assert c instanceof Dialogue;
			s = new SpannableString(Html.fromHtml(
					String.format("<b>%1$s</b> said: %2$s", TextUtils.htmlEncode(String.valueOf(m.getUserName())),
							messageText)));
		}

		return s;
	}

	/**
	 * Returns the live map itself, and GcmBroadcastReceiver adds entries to it directly.
	 */
	public Map<Conversation, Message> getHighlightMessages() {
		return highlightMessages;
	}

	public void gcmRegisterBackground() {
		// Registers only when no id is cached; gcm.register blocks, so it runs in doInBackground.
		if (gcmRegId == null || gcmRegId.isEmpty()) {
			new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {
					Log.d(TAG, "Registering to GCM");
					String msg;
					try {
						gcmRegId = gcm.register(GCM_SENDER_ID);
						msg = "Device registered, registration id=" + gcmRegId;
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString(BradevioApplication.PREF_GCM_REG_ID, gcmRegId);
						// commit writes synchronously, which is acceptable here because this runs
						// off the main thread.
						editor.commit();

						// If the session is already up, the new id is sent to the server straight
						// away.
						if (session.isEstablished()) {
							createGcmIdentity(null);
						}

					} catch (Exception ex) {
						// Any failure becomes a log message, and onPostExecute logs it on the main
						// thread.
						msg = "Can not register to GCM! Error: " + ex;
					}
					return msg;
				}

				@Override
				protected void onPostExecute(String msg) {
					Log.i(TAG, msg);
				}
			}.execute(null, null, null);
		}
	}

	public void gcmUnregisterBackground() {
		if (gcmRegId != null && !gcmRegId.isEmpty()) {

			// The delete request is queued while gcmRegId still holds the id, because the
			// background task clears it next.
			DeleteIdentity deleteIdentity = new DeleteIdentity();
			deleteIdentity.setIdentityType("gcm");
			deleteIdentity.setIdentityName(gcmRegId);
			session.getTransport().enqueue(deleteIdentity);

			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... voids) {
					Log.d(TAG, "Unregistering from GCM");
					// The cached id and the stored preference are cleared before gcm.unregister,
					// so local state is reset even when that call throws IOException.
					gcmRegId = null;
					SharedPreferences.Editor editor = preferences.edit();
					editor.remove(BradevioApplication.PREF_GCM_REG_ID);
					editor.commit();

					try {
						gcm.unregister();
					} catch (IOException e) {
						Log.w(TAG, "Can't unregister GCM", e);
					}
					return null;
				}
			}.execute(null, null, null);
		}
	}

	/**
	 * oldIdentity is the id announced before. Example: old "A" with current "A" returns at once;
	 * old "A" with current "B" deletes A and then creates B; a null old id only creates the
	 * current one, if one exists.
	 */
	public void createGcmIdentity(String oldIdentity) {
		if (oldIdentity != null && !oldIdentity.isEmpty()) {
			if (oldIdentity.equals(gcmRegId)) {
				return;
			}

			if (gcmRegId != null && !gcmRegId.isEmpty()) {
				Log.d(TAG, "Deleting old GCM identity from Bradevio");
				DeleteIdentity deleteIdentity = new DeleteIdentity();
				deleteIdentity.setIdentityType("gcm");
				deleteIdentity.setIdentityName(oldIdentity);
				session.getTransport().enqueue(deleteIdentity);
			}
		}

		if (gcmRegId != null) {
			Log.d(TAG, "Sending GCM identity to Bradevio");
			CreateIdentity createIdentity = new CreateIdentity();
			createIdentity.setIdentityType("gcm");
			createIdentity.setIdentityName(gcmRegId);
			session.getTransport().enqueue(createIdentity);
		} else {
			Log.w(TAG, "gcmRegId is missing! Can't create gcm identity.");
		}

	}

	/**
	 * Field initializers run when the application object is constructed, so the thread exists
	 * before onCreate starts it.
	 */
	private DelayedIdle delayedIdleThread = new DelayedIdle();

	/**
	 * Waits for setIdle signals and passes the flag to the session. An idle flag is applied after
	 * a five-second sleep, and idle is read again afterwards, so an activity that returns within
	 * that time makes the session receive false.
	 */
	private class DelayedIdle extends Thread {
		/**
		 * Volatile so that run sees the value written by setIdle on another thread, even though it
		 * is written outside the lock.
		 */
		private volatile boolean idle;
		// Set by setIdle under the lock, so a call made while this thread is busy is not lost.
		private boolean pending;
		private final Object lock = new Object();

		private DelayedIdle() {
			setName("DelayedIdleThread");
		}

		public void setIdle(boolean idle) {
			this.idle = idle;
			synchronized (lock) {
				pending = true;
				lock.notify();
			}
		}

		@Override
		public void run() {
			try {
				while (!isInterrupted()) {
					synchronized (lock) {
						// Blocks until setIdle is called, unless it was since the last pass.
						while (!pending)
							lock.wait();
						pending = false;
					}

					if (idle) {
						// An interrupt during this sleep or during wait ends the thread through
						// the catch below.
						sleep(5000);
					}

					session.setIdle(idle);
				}
			} catch (InterruptedException ignore) {}
		}
	}

	public void setIdle(boolean idle) {
		delayedIdleThread.setIdle(idle);
	}
}
