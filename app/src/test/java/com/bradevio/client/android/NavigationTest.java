/*
 * Robolectric tests cover leaving conversations, search, deep links, settings, quitting and
 * signing out, mostly signed in as alice with bob and carol as peer sessions. Helpers read the
 * main screen's pager to tell which conversation is focused, build search and view intents, and
 * check the server's side through peer sessions. Link tests start MainActivity with an ACTION_VIEW
 * URI whose fragment names a channel, user, invite or verification code, and then run the app's
 * services. Waits poll with waitFor, and a few tests hold a lock on the session or transport so
 * that no server answer can be handled until the lock is released.
 */
package com.bradevio.client.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.bradevio.client.android.activities.LoginActivity;
import com.bradevio.client.android.activities.MainActivity;
import com.bradevio.client.android.activities.SearchableActivity;
import com.bradevio.client.android.activities.UserSettingsActivity;
import com.bradevio.client.model.Channel;
import com.bradevio.client.model.Conversation;
import com.bradevio.client.model.Dialogue;
import com.bradevio.client.model.Session;
import com.bradevio.client.model.SimpleAckListener;
import com.bradevio.client.model.User;
import com.bradevio.client.transport.actions.CreateIdentity;
import com.bradevio.client.transport.payloads.BradevioTextMessage;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.bradevio.client.android.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Part, search, links, settings, quit and sign out. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends Harness {

	/**
	 * Alice's user id, used as the dialogue key on bob's side and as a member key in the lounge.
	 */
	private static final String ALICE = "u0000000001";

	private static ViewPager pager(MainActivity main) {
		return (ViewPager) main.findViewById(R.id.pager);
	}

	/** Waits until the pager shows the named conversation, and returns its page title. */
	private static String focused(final MainActivity main, final String name) throws Exception {
		// The conversation is matched by name, and the pager's title of its current page is then
		// returned for the caller to check.
		waitFor(new Condition() { public boolean holds() {
			Conversation c = main.getCurrentConversation();
			return c != null && name.equals(c.getName()); } });
		// The title comes from the pager adapter, not from the conversation, so a caller can
		// confirm that the pager really moved.
		return pager(main).getAdapter().getPageTitle(pager(main).getCurrentItem()).toString();
	}

	private static MainActivity alice() throws Exception {
		MainActivity main = loggedIn("alice@example.com", "alicepass");
		focused(main, "lounge");
		return main;
	}

	private static Session bob() throws Exception {
		return peer("bob@example.com", "bobpass");
	}

	/** Bob's view of the lounge members, described. */
	private static Channel lounge(Session bob) throws Exception {
		final Channel lounge = bob.getChannels().get("05am9kp500g");
		// Describing the channel fetches its members, and the wait ends once alice is among them.
		lounge.describeChannel(null);
		waitFor(new Condition() { public boolean holds() { return lounge.getMembers().containsKey(ALICE); } });
		return lounge;
	}

	private static void part(MainActivity main) {
		shadowOf(main).clickMenuItem(R.id.part_conversation);
		// Parting asks for confirmation; the positive button confirms, and idling the main looper
		// runs what the click posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void partLeavesTheChannel() throws Exception {
		final MainActivity main = alice();
		final Channel lounge = lounge(bob());
		part(main);
		// After parting the only channel, the main view animator switches to its second child.
		waitFor(new Condition() { public boolean holds() { return !lounge.getMembers().containsKey(ALICE)
				&& ((ViewAnimator) main.findViewById(R.id.main_viewAnimator)).getDisplayedChild() == 1; } });
	}

	@Test
	public void partHidesADialogueWithMessagesAndDropsAnEmptyOne() throws Exception {
		final MainActivity main = alice();
		Session bob = bob();
		bob.joinConversation(new Dialogue.WrappedId(ALICE));
		BradevioTextMessage hi = new BradevioTextMessage();
		hi.setText("hi");
		bob.getDialogues().get(ALICE).sendMessage(hi, null);
		// Two pages means the lounge plus bob's dialogue, which his message created on alice's
		// side.
		waitFor(new Condition() { public boolean holds() { return pager(main).getAdapter().getCount() == 2; } });
		main.focusConversation(new Dialogue.WrappedId("u0000000002"));
		focused(main, "bob");
		part(main);
		focused(main, "lounge");
		assertEquals(1, pager(main).getAdapter().getCount());
		// A fresh session of alice sees no dialogues, so parting a dialogue with messages hides it
		// on the server as well.
		assertTrue(peer("alice@example.com", "alicepass").getDialogues().isEmpty());

		// Carol's dialogue has no messages and is opened only locally.
		main.focusConversation(new Dialogue.WrappedId("u0000000003"));
		focused(main, "carol");
		synchronized (session()) { // holds off any answer of the server
			part(main);
			// Under the lock no server answer can arrive, so the page count dropping to 1 shows
			// the empty dialogue is removed at once, without waiting for the server.
			assertEquals(1, pager(main).getAdapter().getCount());
		}
	}

	private static ActivityController<SearchableActivity> search(String query) {
		// The query travels in the SEARCH intent's SearchManager.QUERY extra, and setup runs the
		// activity through its start lifecycle.
		return Robolectric.buildActivity(SearchableActivity.class, query(query)).setup();
	}

	private static Intent query(String query) {
		return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
	}

	private static void results(final ListView list, final int count) throws Exception {
		// Results arrive from the server, so the count is polled and not read once.
		waitFor(new Condition() { public boolean holds() { return list.getAdapter().getCount() == count; } });
	}

	@Test
	public void searchShowsResultsAndOpensTheChoice() throws Exception {
		alice();
		bob();
		SearchableActivity search = search("o").get();
		ListView list = search.getListView();
		// "o" matches four entries, and index 1 is the random channel, which shows its realm.
		results(list, 4);
		View random = list.getAdapter().getView(1, null, list);
		assertEquals("random", text(random, R.id.chat_listitem_channelname));
		assertEquals("Bradevio", text(random, R.id.chat_listitem_realm));
		View bob = list.getAdapter().getView(2, null, list);
		View carol = list.getAdapter().getView(3, null, list);
		assertEquals("Bob Builder", text(bob, R.id.user_listitem_full_name));
		// Bob's session is live, so his online marker is shown, while carol's is gone.
		assertEquals(View.VISIBLE, bob.findViewById(R.id.user_listitem_online).getVisibility());
		assertEquals(View.GONE, carol.findViewById(R.id.user_listitem_online).getVisibility());

		// performItemClick is called with the row view, its position and an id equal to the
		// position.
		list.performItemClick(random, 1, 1);
		focused((MainActivity) next(search), "random");
		list.performItemClick(carol, 3, 3);
		assertEquals("carol", focused((MainActivity) next(search), "carol"));
	}

	@Test
	public void onlyTheLatestQueryShows() throws Exception {
		alice();
		ActivityController<SearchableActivity> c = search("random");
		ListView list = c.get().getListView();
		results(list, 1);
		// The answer to "lounge" can arrive only once "carol" has been asked.
		synchronized (session().getTransport()) {
			c.newIntent(query("lounge"));
			c.newIntent(query("carol"));
		}
		// A single carol row shows that the reply to the superseded "lounge" query is not shown.
		results(list, 1);
		assertEquals("carol", text(list.getAdapter().getView(0, null, list), R.id.user_listitem_name));
	}

	private static MainActivity view(String fragment) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://bradevio.com/#" + fragment))).setup().get();
		runServices();
		return main;
	}

	@Test
	public void linksJoinOrFocus() throws Exception {
		alice();
		// A channel link joins random, a user link opens bob's dialogue, and the repeated channel
		// link focuses random again.
		focused(view("/c/c0000000002"), "random");
		focused(view("/p/u0000000002"), "bob");
		focused(view("/c/c0000000002"), "random");
	}

	@Test
	public void inviteAndVerifyLinks() throws Exception {
		alice();
		final MainActivity main = view("/i/invite1");
		waitFor(new Condition() { public boolean holds() {
			// The invite link is resolved through the server before its confirmation fragment
			// appears.
			return main.getSupportFragmentManager().findFragmentByTag("confirmInvite") != null; } });
		AlertDialog invite = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
				.findFragmentByTag("confirmInvite")).getDialog();
		// The invite dialog shows the channel it grants and the user who invited.
		assertEquals("random", text(invite.getWindow().getDecorView(), R.id.chat_listitem_channelname));
		assertEquals("bob", text(invite.getWindow().getDecorView(), R.id.user_listitem_name));
		invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		focused(main, "random");

		// An unknown invite code produces an error dialog, found among all dialogs shown so far.
		view("/i/nosuch");
		waitFor(new Condition() { public boolean holds() {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && "Sorry, could not load access!".equals(shadowOf((AlertDialog) d).getMessage()))
					return true;
			return false; } });
		view("/verify/verify1");
		// A verification link ends in a toast naming the verified address.
		waitFor(new Condition() { public boolean holds() { return "Your email address has been verified: alice@example.com"
				.equals(ShadowToast.getTextOfLatestToast()); } });
	}

	@Test
	public void aLinkBeforeLoginWaitsForTheSession() throws Exception {
		final MainActivity main = view("/c/c0000000002");
		// A second link, an invite, arrives before any login, while the first link is still
		// waiting for a session.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main,
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://bradevio.com/#/i/invite1")));
		final LoginActivity login = login(main, "alice@example.com", "alicepass");
		// The invite is described on the transport's thread while the UI thread waits.
		for (int i = 0; i < 250 && !session().isAttributesLoaded(); i++) {
			runServices();
			Thread.sleep(20);
		}
		Thread.sleep(500);
		waitFor(new Condition() { public boolean holds() { return login.isFinishing()
				&& main.getSupportFragmentManager().findFragmentByTag("confirmInvite") != null; } });
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d instanceof ProgressDialog && d.isShowing());
		returnResult(login, main);
		focused(main, "random");
	}

	@Test
	public void settingsKeepTheMainScreen() throws Exception {
		MainActivity main = alice();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		UserSettingsActivity settings = next(main);
		// Highlight notifications start enabled.
		assertTrue(((CheckBoxPreference) settings.findPreference("notify_highlight")).isChecked());
		ListView list = settings.getListView();
		// Row 1 of the preference list toggles notify_private; its default is true, so reading
		// false proves the click stored it.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("notify_private", true));
		settings.onBackPressed();
		returnResult(settings, main);
		// Returning from settings leaves main running.
		assertFalse(main.isFinishing());
	}

	@Test
	public void quitEndsTheSessionForTheOthers() throws Exception {
		MainActivity main = alice();
		// Alice's user object is taken from bob's described lounge, so her connection state is
		// seen as the others see it.
		final User alice = lounge(bob()).getMembers().get(ALICE).getUser();
		assertTrue(alice.isConnected());
		shadowOf(main).clickMenuItem(R.id.menu_quit);
		assertTrue(main.isFinishing());
		// Quitting disconnects alice on the server, as bob's copy shows.
		waitFor(new Condition() { public boolean holds() { return !alice.isConnected(); } });
	}

	/** Whether the server holds the push id for a user other than the given session's. */
	private static boolean taken(Session s, String id) throws Exception {
		// The slot stays null until the acknowledgement arrives, which tells an answer apart from
		// no answer.
		final Boolean[] ok = new Boolean[1];
		CreateIdentity c = new CreateIdentity();
		c.setIdentityType("gcm");
		c.setIdentityName(id);
		c.setAckListener(new SimpleAckListener() { public void onReady(boolean success) { ok[0] = success; } });
		s.getTransport().enqueue(c);
		waitFor(new Condition() { public boolean holds() { return ok[0] != null; } });
		// The creation fails when the id is already registered, which this reports as taken.
		return !ok[0];
	}

	@Test
	public void signOutForgetsTheCredentialsAndThePushIdentity() throws Exception {
		MainActivity main = alice();
		final SharedPreferences push = PreferenceManager.getDefaultSharedPreferences(app());
		final SharedPreferences prefs = app().getSharedPreferences("BradevioPrefs", 0);
		final Session carol = peer("carol@example.com", "carolpass");
		// Registration stores the push id in the default preferences in the background, so the
		// test waits for it.
		waitFor(new Condition() { public boolean holds() { return push.getString("gcm_registration_id", null) != null; } });
		final String id = push.getString("gcm_registration_id", null);
		// This is polled because the server may not hold the id yet when it first appears locally.
		waitFor(new Condition() { public boolean holds() throws Exception { return taken(carol, id); } });

		shadowOf(main).clickMenuItem(R.id.sign_out);
		waitFor(new Condition() { public boolean holds() {
			// Sign-out resets the session to VIRGIN and removes the stored push id.
			return session().getStatus() == Session.Status.VIRGIN && !push.contains("gcm_registration_id"); } });
		assertNull(prefs.getString("user_id", null));
		assertNull(prefs.getString("user_auth", null));
		// Carol can now create the id herself, so the server released it for alice.
		assertFalse(taken(carol, id));
		final MainActivity again = launch();
		// A main screen launched without stored credentials starts the login screen.
		waitFor(new Condition() { public boolean holds() { return shadowOf(again).peekNextStartedActivity() != null; } });
		LoginActivity login = next(again);
		login.onBackPressed();
		returnResult(login, again);
		// Backing out of login finishes main.
		assertTrue(again.isFinishing());
	}
}
