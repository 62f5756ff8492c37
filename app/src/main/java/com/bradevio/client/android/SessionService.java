package com.bradevio.client.android;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.bradevio.client.model.ActivityStatusListener;
import com.bradevio.client.model.AudienceQueue;
import com.bradevio.client.model.Conversation;
import com.bradevio.client.model.Message;
import com.bradevio.client.model.Session;
import com.bradevio.client.model.SessionCreationMethod;
import com.bradevio.client.model.SessionListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the session running while the app is in the background, and turns its activity into
 * notifications.
 */
public class SessionService extends Service {

	private static final String TAG = "SessionService";

	private BradevioApplication app;
	private Session session;

	// Last queue length seen, by queue id.
	private Map<String, Integer> queueLengths = new HashMap<String, Integer>();

	@Override
	public void onCreate() {
		super.onCreate();
		app = (BradevioApplication) getApplication();
		session = app.getSession();
		session.addSessionListener(sessionListener);
		session.addActivityStatusListener(activityStatusListener);
	}

	/**
	 * Starts a VIRGIN session with the method set by login or sign-up, else with the stored
	 * user id; without either it stays up for the session that login or sign-up starts.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (session.getStatus() == Session.Status.VIRGIN) {
			SessionCreationMethod m = session.getSessionCreationMethod();
			if (m == null)
				m = app.createUserIdSessionCreationMethod();
			if (m == null) {
				Log.i(TAG, "No way to create a session");
			} else {
				session.setSessionCreationMethod(m);
				session.startSession();
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		session.removeSessionListener(sessionListener);
		session.removeActivityStatusListener(activityStatusListener);
		// A session still starting is ended; an established one outlives the service.
		if (session.getStatus() == Session.Status.STARTING)
			session.endSession();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void audienceQueueChanged(AudienceQueue queue) {
		Integer last = queueLengths.put(queue.getId(), queue.getLength());
		int difference = queue.getLength() - (last == null ? 0 : last);
		if (difference != 0)
			app.fireAudienceQueueNotification(this, queue, difference);
	}

	private final SessionListener sessionListener = new SessionListener() {

		@Override
		public void onSessionEstablished(Session session) {
			// Stored so the next start resumes without login.
			SharedPreferences.Editor e = app.getSettings().edit();
			e.putString(BradevioApplication.PREF_USER_ID, session.getUserId());
			e.putString(BradevioApplication.PREF_USER_AUTH, session.getUserAuth());
			e.commit();
			app.gcmRegisterBackground();
			app.createGcmIdentity(null);
		}

		@Override
		public void onSessionEnded(Session session) {
			stopSelf();
		}

		@Override
		public void onAudienceQueueCreated(Session session, AudienceQueue audienceQueue) {
			audienceQueueChanged(audienceQueue);
		}

		@Override
		public void onAudienceQueueUpdated(Session session, AudienceQueue audienceQueue) {
			audienceQueueChanged(audienceQueue);
		}
	};

	private final ActivityStatusListener activityStatusListener = new ActivityStatusListener() {

		@Override
		public void onUnread(Conversation conversation, Message message) {}

		@Override
		public void onHighlight(Conversation conversation, Message message) {
			app.getHighlightMessages().put(conversation, message);
			if (!app.isMainActionVisible())
				app.fireMessageNotification(SessionService.this);
		}

		@Override
		public void onNone(Conversation conversation) {
			app.getHighlightMessages().remove(conversation);
		}
	};
}
