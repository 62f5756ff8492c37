package com.bradevio.client.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bradevio.client.android.activities.LoginActivity;
import com.bradevio.client.android.activities.MainActivity;
import com.bradevio.client.android.utils.WeberknechtAdapter;
import com.bradevio.client.model.IdentitySessionCreationMethod;
import com.bradevio.client.model.Session;
import com.bradevio.client.transport.Action;
import com.bradevio.client.transport.WebSocketTransport;
import com.bradevio.client.transport.payloads.MessagePayload;
import com.bradevio.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android would under Robolectric: the stub server on the configured address, the
 * main looper, the services and activities the app starts, and a second user.
 */
public class Harness {

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** How a customer enters an audience queue (the app itself never sends it). */
	public static class RequestAudience extends Action {
		String queueId = "q0000000001";
	}

	public static StubServer server;
	private static SessionService service;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	@Before
	public void setUpServer() throws Exception {
		startServer();
	}

	@After
	public void tearDownServer() throws Exception {
		stopServer();
	}

	public static Session session() {
		return ((BradevioApplication) app()).getSession();
	}

	public static void startServer() throws Exception {
		service = null;
		URI uri = URI.create(app().getString(R.string.server_address));
		server = new StubServer(new InetSocketAddress(uri.getHost(), uri.getPort()), "../stubs/seed.json");
		server.start();
		for (int i = 0; ; i++) {
			try {
				new Socket(uri.getHost(), uri.getPort()).close();
				return;
			} catch (java.io.IOException e) {
				if (i > 100)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	/** Ends the app's session first, so no peer going offline redraws pages of a session gone. */
	public static void stopServer() throws Exception {
		final Session session = session();
		session.endSession();
		waitFor(new Condition() { public boolean holds() { return session.getStatus() == Session.Status.VIRGIN; } });
		server.stop(2000);
	}

	/** Lets the main looper and the app's clock run until the condition holds, for 20 s at most. */
	public static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			runServices();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Creates, starts and destroys SessionService as Android would for the app's calls. */
	public static void runServices() {
		if (service != null && (shadowOf(app()).getNextStoppedService() != null
				|| shadowOf(service).isStoppedBySelf())) {
			service.onDestroy();
			service = null;
		}
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (service == null)
				service = Robolectric.buildService(SessionService.class, intent).create().get();
			service.onStartCommand(intent, 0, 1);
		}
	}

	/** Starts the activity the launcher would. */
	public static MainActivity launch() throws Exception {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		runServices();
		return main;
	}

	/** Starts the next activity that the given one started, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
		last = Robolectric.buildActivity(c, intent).setup();
		return (T) last.get();
	}

	static ActivityController<?> last;

	/** Hands a finished activity's result back to the activity that started it. */
	public static void returnResult(Activity child, Activity parent) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	public static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	public static boolean shown(View v) {
		return v != null && v.isShown();
	}

	/** The login screen that the main screen opens without stored credentials. */
	public static LoginActivity loginScreen(final MainActivity main) throws Exception {
		waitFor(new Condition() { public boolean holds() { return shadowOf(main).peekNextStartedActivity() != null; } });
		return next(main);
	}

	/** The launcher start without stored credentials, then the login screen filled and sent. */
	public static LoginActivity login(final MainActivity main, String email, String password)
			throws Exception {
		final LoginActivity login = loginScreen(main);
		type(login, R.id.login_username, email);
		type(login, R.id.login_password, password);
		login.findViewById(R.id.login_button).performClick();
		return login;
	}

	/** Logs in through the screens and returns the main screen with the session loaded. */
	public static MainActivity loggedIn(String email, String password) throws Exception {
		final MainActivity main = launch();
		final LoginActivity login = login(main, email, password);
		final ActivityController<?> controller = last;
		waitFor(new Condition() { public boolean holds() { return login.isFinishing(); } });
		returnResult(login, main);
		controller.pause().stop().destroy();
		return main;
	}

	/** A second user of the stub server, through the client library alone. */
	public static Session peer(String email, String password) throws Exception {
		WebSocketTransport transport = new WebSocketTransport();
		transport.setWebSocketAdapter(new WeberknechtAdapter());
		transport.setServerAddress(app().getString(R.string.server_address));
		final Session peer = new Session(transport);
		peer.setAcceptedMessageTypes(MessagePayload.messageClasses.keySet().toArray(new String[] {}));
		IdentitySessionCreationMethod m = new IdentitySessionCreationMethod();
		m.setType("email");
		m.setName(email);
		m.setAuth(password);
		peer.setSessionCreationMethod(m);
		peer.startSession();
		waitFor(new Condition() { public boolean holds() { return peer.isAttributesLoaded(); } });
		return peer;
	}
}
