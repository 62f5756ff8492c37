package com.bradevio.client.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradevio.client.android.activities.MainActivity;
import com.bradevio.client.model.Conversation;
import com.bradevio.client.model.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.bradevio.client.android.Harness.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric against the stub server already running on the
 * configured address, and prints what the screen shows. With -Demail=... -Dpassword=... it logs
 * in through the login screen, then quits and starts again with the stored credentials.
 * Not part of the test run: README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	private static void print(Activity a) {
		System.out.println("== " + a.getClass().getSimpleName() + ": " + a.getTitle());
		print(a.getWindow().getDecorView());
	}

	private static void print(View v) {
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			System.out.println("  " + v.getClass().getSimpleName() + " \"" + t.getText() + "\""
					+ (t.getText().length() == 0 && t.getHint() != null ? " (" + t.getHint() + ")" : ""));
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
		}
	}

	private static void printMain(MainActivity main) {
		print(main);
		Session session = ((BradevioApplication) app()).getSession();
		for (Conversation c : session.getConversations())
			System.out.println("  conversation " + c.getName() + (c == main.getCurrentConversation() ? " (shown)" : ""));
	}

	@Test
	public void start() throws Exception {
		final String email = System.getProperty("email");
		if (email == null) {
			final MainActivity main = launch();
			waitFor(new Condition() { public boolean holds() { return shadowOf(main).peekNextStartedActivity() != null; } });
			print(main);
			print(next(main));
			return;
		}
		final Session session = ((BradevioApplication) app()).getSession();
		MainActivity main = loggedIn(email, System.getProperty("password"));
		waitFor(new Condition() { public boolean holds() { return session.isAttributesLoaded(); } });
		printMain(main);
		shadowOf(main).clickMenuItem(R.id.menu_quit);
		waitFor(new Condition() { public boolean holds() { return session.getStatus() == Session.Status.VIRGIN; } });
		System.out.println("== quit; started again with the stored credentials");
		main = launch();
		waitFor(new Condition() { public boolean holds() { return session.isAttributesLoaded(); } });
		printMain(main);
	}
}
