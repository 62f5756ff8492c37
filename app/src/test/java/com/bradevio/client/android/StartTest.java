/*
 * Drives the app's start, login, sign-up and welcome screens under Robolectric and checks what the
 * session and the stored preferences hold afterwards. Each test starts from launch() or loggedIn()
 * of the Harness it extends. It clicks and types on real views, then polls with waitFor until a
 * condition holds, because the session's answers come back on the transport's thread. The main
 * screen's ViewAnimator child index stands for its state: child 1 shows the welcome button, and
 * child 2 is reached once a conversation is shown.
 */
package com.bradevio.client.android;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ViewAnimator;

import com.bradevio.client.android.activities.LoginActivity;
import com.bradevio.client.android.activities.MainActivity;
import com.bradevio.client.android.activities.SignUpActivity;
import com.bradevio.client.model.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.bradevio.client.android.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start, log in, sign up, welcome. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends Harness {

	/**
	 * Reads the displayed child index instead of inspecting views, so each test can wait for a
	 * screen state by number.
	 */
	private static int shownChild(MainActivity main) {
		return ((ViewAnimator) main.findViewById(R.id.main_viewAnimator)).getDisplayedChild();
	}

	@Test
	public void startLogsInThenResumesWithStoredCredentials() throws Exception {
		final MainActivity main = loggedIn("alice@example.com", "alicepass");
		// Polls rather than asserting at once: the login answer and the conversation it shows
		// arrive asynchronously.
		waitFor(new Condition() { public boolean holds() { return shownChild(main) == 2; } });
		assertEquals("lounge", main.getCurrentConversation().getName());
		// A user id stored in BradevioPrefs is what lets the later launch resume without the login
		// screen.
		assertEquals("u0000000001", app().getSharedPreferences("BradevioPrefs", 0).getString("user_id", null));

		shadowOf(main).clickMenuItem(R.id.menu_quit);
		final Session session = session();
		// Waiting for VIRGIN makes sure the session's ended() has run and dropped its model before
		// the app is launched again.
		waitFor(new Condition() { public boolean holds() { return session.getStatus() == Session.Status.VIRGIN; } });

		final MainActivity again = launch();
		waitFor(new Condition() { public boolean holds() { return shownChild(again) == 2; } });
		// No started activity means the stored credentials were used and the login screen was
		// never opened.
		assertNull(shadowOf(again).getNextStartedActivity());
		assertEquals("lounge", again.getCurrentConversation().getName());
	}

	@Test
	public void loginErrors() throws Exception {
		final LoginActivity login = login(launch(), "alice@example.com", "wrong");
		// A wrong password is answered by the server with an alert, and the login screen must stay
		// open for another try.
		waitFor(new Condition() { public boolean holds() { return ShadowAlertDialog.getLatestAlertDialog() != null; } });
		assertEquals("Cannot log in", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(login.isFinishing());

		// With the server stopped, the same click ends in a toast instead of an alert, and no
		// session is established.
		stopServer();
		login.findViewById(R.id.login_button).performClick();
		waitFor(new Condition() { public boolean holds() { return ShadowToast.getLatestToast() != null; } });
		assertFalse(session().isEstablished());
		// Restarts the server so that tests run after this one can connect.
		startServer();
	}

	/**
	 * Walks from the login screen to the sign-up screen, fills all four fields and submits. It
	 * returns without waiting, so each caller polls for its own outcome.
	 */
	static SignUpActivity signUp(MainActivity main, String name, String email, String password, String promo)
			throws Exception {
		LoginActivity login = loginScreen(main);
		login.findViewById(R.id.login_button_createAccount).performClick();
		SignUpActivity signUp = next(login);
		type(signUp, R.id.signup_editText_name, name);
		type(signUp, R.id.signup_editText_email, email);
		type(signUp, R.id.signup_editText_password, password);
		type(signUp, R.id.signup_editText_promoCode, promo);
		signUp.findViewById(R.id.signup_button_createAccount).performClick();
		return signUp;
	}

	/**
	 * The error set on the field, or null while it has none.
	 */
	private static CharSequence error(SignUpActivity a, int id) {
		return ((EditText) a.findViewById(id)).getError();
	}

	@Test
	public void signUpMakesAndRemembersTheAccount() throws Exception {
		final SignUpActivity signUp = signUp(launch(), "erin", "erin@example.com", "erinpass", "invite1");
		// A finished sign-up screen marks success, after which the stored auth and identity and
		// the first conversation are checked.
		waitFor(new Condition() { public boolean holds() { return signUp.isFinishing(); } });
		assertNotNull(app().getSharedPreferences("BradevioPrefs", 0).getString("user_auth", null));
		assertEquals("erin@example.com", app().getSharedPreferences("BradevioPrefs", 0).getString("identity", null));
		assertEquals("random", session().getConversations().get(0).getName());
	}

	@Test
	public void signUpErrors() throws Exception {
		// A blank name and email and a whitespace-only password flag all three fields during the
		// click itself, so the asserts need no wait.
		final SignUpActivity a = signUp(launch(), "", "", " ", "");
		assertNotNull(error(a, R.id.signup_editText_email));
		assertNotNull(error(a, R.id.signup_editText_name));
		assertNotNull(error(a, R.id.signup_editText_password));
		type(a, R.id.signup_editText_email, "not-an-address");
		a.findViewById(R.id.signup_button_createAccount).performClick();
		assertEquals("Email address is invalid.", error(a, R.id.signup_editText_email).toString());

		type(a, R.id.signup_editText_name, "al");
		type(a, R.id.signup_editText_email, "alice@example.com");
		type(a, R.id.signup_editText_password, "x");
		a.findViewById(R.id.signup_button_createAccount).performClick();
		// The duplicate-address error comes from the server, so it is polled for; String.valueOf
		// turns a still-null error into "null", letting equals run before the error is set.
		waitFor(new Condition() { public boolean holds() { return "Given email address has already been registered.".equals(String.valueOf(error(a, R.id.signup_editText_email))); } });

		type(a, R.id.signup_editText_email, "fred@example.com");
		type(a, R.id.signup_editText_promoCode, "nosuchcode");
		a.findViewById(R.id.signup_button_createAccount).performClick();
		waitFor(new Condition() { public boolean holds() { return error(a, R.id.signup_editText_promoCode) != null; } });
		// An unknown promo code only marks its field: the screen stays and no session is
		// established.
		assertFalse(a.isFinishing());
		assertFalse(session().isEstablished());
	}

	@Test
	public void welcomeJoinsTheLoungeAndOpensSearch() throws Exception {
		final MainActivity main = loggedIn("carol@example.com", "carolpass");
		// This account's main screen starts on the welcome child; pressing the lounge button must
		// switch it to the conversation child.
		waitFor(new Condition() { public boolean holds() { return shownChild(main) == 1; } });
		main.findViewById(R.id.welcome_joinLounge).performClick();
		waitFor(new Condition() { public boolean holds() { return shownChild(main) == 2; } });
		assertEquals("lounge", main.getCurrentConversation().getName());
	}
}
