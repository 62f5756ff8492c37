/*
 * Robolectric tests check notifications for highlights, dialogues and the audience queue, push
 * messages delivered as broadcasts without a live session, push id registration, and the idle
 * presence of a hidden app. Helpers hide and show the main activity through Instrumentation
 * lifecycle calls and read the two notifications posted under the application's fixed ids. A push
 * is built as the RECEIVE broadcast with JSON event and payload extras, and the main looper is
 * then idled so the app handles it at once. Registration tests let AsyncTask's serial work finish
 * and then ask the server, through bob, whether the id is already held.
 */
package com.bradevio.client.android;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bradevio.client.android.activities.MainActivity;
import com.bradevio.client.android.activities.SignUpActivity;
import com.bradevio.client.model.Conversation;
import com.bradevio.client.model.Dialogue;
import com.bradevio.client.model.Session;
import com.bradevio.client.model.SessionListener;
import com.bradevio.client.model.SimpleAckListener;
import com.bradevio.client.model.User;
import com.bradevio.client.transport.AckListener;
import com.bradevio.client.transport.Action;
import com.bradevio.client.transport.Event;
import com.bradevio.client.transport.actions.CreateIdentity;
import com.bradevio.client.transport.events.Error;
import com.bradevio.client.transport.payloads.BradevioTextMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import static com.bradevio.client.android.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Notifications, push, push registration, idle. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends Harness {

	/**
	 * Alice's user id and the keys of the lounge and random channels.
	 */
	private static final String ALICE = "u0000000001", LOUNGE = "05am9kp500g", RANDOM = "c0000000002";

	/** How a customer enters an audience queue. */
	private static ShadowNotificationManager notifications() {
		// The shadow of the system notification manager, from which the tests read posted
		// notifications by id.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static Notification message() {
		return notifications().getNotification(BradevioApplication.MESSAGE_NOTIFICATION_ID);
	}

	private static Notification queue() {
		return notifications().getNotification(BradevioApplication.AUDIENCE_QUEUE_NOTIFICATION_ID);
	}

	private static String title(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	private static int lines(Notification n) {
		// A missing notification and a notification without text lines both count as 0.
		CharSequence[] l = n == null ? null : n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		return l == null ? 0 : l.length;
	}

	private static void hide(Activity a) {
		Instrumentation i = InstrumentationRegistry.getInstrumentation();
		// Pause then stop, the order of a real activity leaving the screen.
		i.callActivityOnPause(a);
		i.callActivityOnStop(a);
	}

	private static void show(Activity a) {
		Instrumentation i = InstrumentationRegistry.getInstrumentation();
		// Restart, start and resume, the order of a stopped activity coming back.
		i.callActivityOnRestart(a);
		i.callActivityOnStart(a);
		i.callActivityOnResume(a);
	}

	private static void say(Conversation c, String text) {
		BradevioTextMessage p = new BradevioTextMessage();
		p.setText(text);
		c.sendMessage(p, null);
	}

	private static MainActivity established(String email, String password) throws Exception {
		MainActivity main = loggedIn(email, password);
		// Notifications depend on the session's attributes, so tests begin only once they are
		// loaded.
		waitFor(new Condition() { public boolean holds() { return session().isAttributesLoaded(); } });
		return main;
	}

	/**
	 * A push from bob as GCM delivers it: to a channel when channelId is set, else a dialogue. The
	 * id's last digit gives the tenth of the second it was sent in.
	 */
	private static void push(String channelId, String id, String text) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.putExtra("event", "{\"event\":\"message_received\","
				+ (channelId == null ? "" : "\"channel_id\":\"" + channelId + "\",") + "\"message_id\":\"" + id
				+ "\",\"message_user_id\":\"u0000000002\",\"message_user_name\":\"bob\",\"message_time\":1700000000." + id.charAt(10) + "}");
		intent.putExtra("payload", "{\"text\":\"" + text + "\"}");
		intent.putExtra("channel_name", "random");
		app().sendBroadcast(intent);
		// Idling runs the app's receiver before the caller inspects notifications.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void highlightsAndAGrowingQueueNotifyWhileHidden() throws Exception {
		MainActivity main = established("alice@example.com", "alicepass");
		Session bob = peer("bob@example.com", "bobpass");
		hide(main);
		say(bob.getChannels().get(LOUNGE), "hello alice");
		waitFor(new Condition() { public boolean holds() { return message() != null; } });
		assertEquals("New message", title(message()));
		// A single highlight gives the singular title and no text lines.
		assertEquals(0, lines(message()));

		bob.joinConversation(new Dialogue.WrappedId(ALICE));
		say(bob.getDialogues().get(ALICE), "psst");
		// A second message, this time in a dialogue, gives two lines and the plural title.
		waitFor(new Condition() { public boolean holds() { return lines(message()) == 2; } });
		assertEquals("New messages", title(message()));

		peer("carol@example.com", "carolpass").getTransport().enqueue(new RequestAudience());
		waitFor(new Condition() { public boolean holds() { return queue() != null; } });
		// The queue notification's number is the number of waiting customers.
		assertEquals(1, queue().number);
	}

	@Test
	public void notificationRules() throws Exception {
		final MainActivity main = established("alice@example.com", "alicepass");
		final Session carol = peer("carol@example.com", "carolpass");
		final Session bob = peer("bob@example.com", "bobpass");
		carol.getTransport().enqueue(new RequestAudience());
		final String text = "alice, are you reading lounge right now?";
		final Conversation lounge = session().getChannels().get(LOUNGE);
		say(bob.getChannels().get(LOUNGE), text);
		waitFor(new Condition() { public boolean holds() { return session().getTotalAudienceQueueLength() == 1
				&& !lounge.getMessages().isEmpty() && text.equals(lounge.getMessages().last().getText()); } });
		final boolean[] handled = new boolean[1];
		// One more acknowledged request is waited for, so events sent before it have had time to
		// arrive before the checks that nothing was posted.
		session().describeUser(ALICE, new SimpleAckListener() { public void onReady(boolean ok) { handled[0] = true; } });
		waitFor(new Condition() { public boolean holds() { return handled[0]; } });
		// While main is visible, neither the queued customer nor the highlight posts a
		// notification.
		assertNull(queue());
		assertNull(message());

		hide(main);
		bob.getTransport().enqueue(new RequestAudience());
		waitFor(new Condition() { public boolean holds() { return queue() != null; } });
		assertEquals(2, queue().number);
		carol.endSession();
		// The number follows the queue down as customers leave, and the notification goes once the
		// queue is empty.
		waitFor(new Condition() { public boolean holds() { return queue().number == 1; } });
		bob.endSession();
		waitFor(new Condition() { public boolean holds() { return queue() == null; } });

		say(peer("bob@example.com", "bobpass").getChannels().get(LOUNGE), "alice?");
		waitFor(new Condition() { public boolean holds() { return message() != null; } });
		show(main);
		// Showing main again empties the application's list of highlight messages.
		assertTrue(((BradevioApplication) app()).getHighlightMessages().isEmpty());
	}

	@Test
	public void pushWithoutSessionNotifiesAndOpensTheConversation() throws Exception {
		final MainActivity main = established("bob@example.com", "bobpass");
		assertEquals("lounge", main.getCurrentConversation().getName());
		shadowOf(main).clickMenuItem(R.id.menu_quit);
		// Quitting leaves no live session, so the later push must be handled on its own.
		waitFor(new Condition() { public boolean holds() { return session().getStatus() == Session.Status.VIRGIN; } });

		push(RANDOM, "00000000001", "hi");
		assertEquals("New message", title(message()));
		Intent tap = shadowOf(message().contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		// Tapping the notification opens main with the conversation id "/c/" plus the channel key.
		assertEquals("/c/" + RANDOM, tap.getStringExtra("conversationId"));
		final MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
		waitFor(new Condition() { public boolean holds() {
			return opened.getCurrentConversation() != null && opened.getCurrentConversation().getName().equals("random"); } });
	}

	@Test
	public void pushRules() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		// With both highlight and private notifications turned off, neither a channel push nor a
		// dialogue push is shown.
		prefs.edit().putBoolean("notify_highlight", false).putBoolean("notify_private", false).commit();
		push(RANDOM, "00000000001", "first");
		push(null, "00000000002", "psst");
		assertNull(message());

		// Clearing the preferences brings back the defaults, under which both kinds notify.
		prefs.edit().clear().commit();
		push(null, "00000000002", "psst");
		push(RANDOM, "00000000003", "first");
		push(RANDOM, "00000000004", "second");
		CharSequence[] l = message().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		String shown = l[0] + "|" + l[1];
		assertEquals(2, l.length);
		// Of the two channel pushes, the lines and the summary text show "first" and not "second".
		assertTrue(shown, shown.contains("first") && !shown.contains("second"));
		assertTrue(message().extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("first"));

		established("alice@example.com", "alicepass");
		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		push(LOUNGE, "00000000005", "ignored");
		// With a live session the pushed message posts no notification.
		assertNull(message());
	}

	private static String createGcmIdentity(Session s, String name) throws Exception {
		final String[] result = new String[1];
		CreateIdentity c = new CreateIdentity();
		c.setIdentityType("gcm");
		c.setIdentityName(name);
		c.setAckListener(new AckListener() {
			public void onAcknowledge(Action a, Event e) { result[0] = "ok"; }
			// An error returns its type, for example "identity_already_exists"; a timeout or
			// cancel leaves the result null and the wait goes on.
			public void onError(Action a, Error e) { result[0] = e.getErrorType(); }
			public void onTimeout(Action a) {}
			public void onCancel(Action a) {}
		});
		s.getTransport().enqueue(c);
		waitFor(new Condition() { public boolean holds() { return result[0] != null; } });
		return result[0];
	}

	/** Lets the tasks queued so far on AsyncTask's serial executor finish. */
	private static void finishBackgroundTasks() throws Exception {
		final boolean[] done = new boolean[1];
		// The serial executor runs tasks in submission order, so the marker runs only after every
		// task queued before it.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() { public void run() { done[0] = true; } });
		waitFor(new Condition() { public boolean holds() { return done[0]; } });
	}

	@Test
	public void loginRegistersThePushIdentityAndSignOutDeletesIt() throws Exception {
		final MainActivity main = established("alice@example.com", "alicepass");
		// Registration runs in the background, so its tasks are let finish before the stored id is
		// read.
		finishBackgroundTasks();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		String id = prefs.getString(BradevioApplication.PREF_GCM_REG_ID, null);
		assertNotNull(id);
		waitFor(new Condition() { public boolean holds() {
			// The wait ends when no CreateIdentity action is still unsent, so the server has the
			// id before bob asks.
			return session().getTransport().unsentActionsInQueue(CreateIdentity.class) == 0; } });
		Session bob = peer("bob@example.com", "bobpass");
		// Bob cannot create the same id, so the server holds it for alice.
		assertEquals("identity_already_exists", createGcmIdentity(bob, id));

		shadowOf(main).clickMenuItem(R.id.sign_out);
		waitFor(new Condition() { public boolean holds() { return session().getStatus() == Session.Status.VIRGIN; } });
		finishBackgroundTasks();
		assertNull(prefs.getString(BradevioApplication.PREF_GCM_REG_ID, null));
		// After sign-out the id is free, so bob's creation succeeds.
		assertEquals("ok", createGcmIdentity(bob, id));
	}

	@Test
	public void firstSessionAfterSignUpNotifiesAndRegistersThePushIdentity() throws Exception {
		MainActivity main = launch();
		// Signing up as a new user opens the first session of that account.
		final SignUpActivity signUp = StartTest.signUp(main, "greta", "greta.new@example.org", "gretapass", "");
		waitFor(new Condition() { public boolean holds() { return signUp.isFinishing(); } });
		hide(main);
		finishBackgroundTasks();
		waitFor(new Condition() { public boolean holds() {
			return session().getTransport().unsentActionsInQueue(CreateIdentity.class) == 0; } });
		String id = PreferenceManager.getDefaultSharedPreferences(app()).getString(BradevioApplication.PREF_GCM_REG_ID, null);
		Session bob = peer("bob@example.com", "bobpass");
		// The new account's push id is registered on the server.
		assertEquals("identity_already_exists", createGcmIdentity(bob, id));

		bob.joinConversation(new Dialogue.WrappedId(session().getUserId()));
		// A dialogue message to the hidden new user must post a notification.
		say(bob.getDialogues().get(session().getUserId()), "welcome, greta");
		waitFor(new Condition() { public boolean holds() { return message() != null; } });
	}

	@Test
	public void hiddenAppTurnsIdleAfterFiveSecondsAndActiveOnReturn() throws Exception {
		MainActivity main = established("alice@example.com", "alicepass");
		final User.Presence[] seen = new User.Presence[1];
		Session bob = peer("bob@example.com", "bobpass");
		bob.addSessionListener(new SessionListener() {
			@Override
			public void onUserUpdated(Session s, User user) {
				if (user.getUserId().equals(ALICE))
					seen[0] = user.getPresence();
			}
		});
		long hidden = System.currentTimeMillis();
		hide(main);
		waitFor(new Condition() { public boolean holds() { return seen[0] == User.Presence.IDLE; } });
		// At least 4900 ms must pass between hiding and the idle presence, just under five
		// seconds.
		assertTrue(System.currentTimeMillis() - hidden >= 4900);
		show(main);
		// Showing main again makes alice online.
		waitFor(new Condition() { public boolean holds() { return seen[0] == User.Presence.ONLINE; } });
	}
}
